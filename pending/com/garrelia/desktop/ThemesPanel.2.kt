package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.ReadingSettings
import com.garrelia.core.reader.ReadingTheme
import com.garrelia.core.reader.SpokenLook

// Section that shows the words-read-aloud chips for a book.
@Composable
private fun WordsReadAloud(
    controller: LibraryController,
    record: BookRecord,
) {
    // Read once per composition; all six chips compare against this one value, so at most one chip
    // across both rows shows as selected. Clicks keep no local state, so selection changes only
    // when spokenLook returns a new value.
    val look = controller.spokenLook(record)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle(Localizer["Words Read Aloud"])
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(
                selected = look == SpokenLook.Normal,
                onClick = { controller.setSpokenLook(record, SpokenLook.Normal) },
                label = { Text(Localizer["Normal"]) },
            )
            FilterChip(
                selected = look == SpokenLook.Highlight,
                onClick = { controller.setSpokenLook(record, SpokenLook.Highlight) },
                label = { Text(Localizer["Highlight"]) },
            )
            FilterChip(
                selected = look == SpokenLook.Underlined,
                onClick = { controller.setSpokenLook(record, SpokenLook.Underlined) },
                label = { Text(Localizer["Underlined"]) },
            )
        }
        // This row reuses the labels of the first row but sets the Filter variants, so only the
        // row tells the two sets apart.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ThemeChip(
                label = Localizer["Highlight"],
                selected = look == SpokenLook.FilterHighlight,
                onClick = { controller.setSpokenLook(record, SpokenLook.FilterHighlight) },
                enabled = true,
            )
            ThemeChip(
                label = Localizer["Underlined"],
                selected = look == SpokenLook.FilterUnderlined,
                onClick = { controller.setSpokenLook(record, SpokenLook.FilterUnderlined) },
                enabled = true,
            )
            ThemeChip(
                label = Localizer["Hidden"],
                selected = look == SpokenLook.FilterHidden,
                onClick = { controller.setSpokenLook(record, SpokenLook.FilterHidden) },
                enabled = true,
            )
        }
    }
}

// Dialog that renames a theme.
@Composable
private fun RenameDialog(
    settings: ReadingSettings,
    theme: ReadingTheme,
    onDismiss: () -> Unit,
    onRename: (String) -> Unit,
) {
    // Keyed on nothing, so the initial text is taken once; if theme changes while the dialog is
    // open, the field keeps the old text.
    var name by remember { mutableStateOf(themeName(settings, theme)) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = { onRename(name) }) { Text(Localizer["Rename"]) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(Localizer["Cancel"]) } },
        title = { Text(Localizer["Rename Theme"]) },
        text = {
            Column {
                // The header uses theme.displayName, while the field starts from
                // themeName(settings, theme).
                Text("\"${theme.displayName}\", ${theme.isDark.let { if (it) "dark" else "light" }} / ${theme.family.displayName}", style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text(Localizer["Name"]) },
                )
            }
        },
    )
}
