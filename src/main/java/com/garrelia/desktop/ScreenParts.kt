/*
 * Gives screens shared building blocks: a header row with a title and trailing actions, a centred
 * block for screens with nothing to show, and a dialog that asks for a name. Each takes its text
 * from the caller. Only the dialog's Cancel label is localized here. NameDialog never closes
 * itself; it reports the outcome through onDone and leaves closing to the caller.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/** A screen's title row, with its [actions] at the end. */
@Composable
fun ScreenHeader(title: String, actions: @Composable RowScope.() -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // weight(1f) lets the title take all the width the actions leave, which pushes the actions
        // to the end. Long titles stay on one line and end with an ellipsis.
        Text(
            title,
            Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.headlineSmall,
        )
        // Actions run in the row's scope, so they can use Row modifiers such as weight.
        actions()
    }
}

/** What a screen shows while it holds nothing: a [title], a line saying why, and [content] below. */
@Composable
fun EmptyState(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit = {}) {
    Column(
        Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        // The explanation is capped at 480 dp and centred, so long text wraps into a narrow block
        // under the title.
        Text(
            subtitle,
            Modifier.widthIn(max = 480.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Content, such as a button, is placed below the text with the same 12 dp spacing.
        content()
    }
}

/**
 * Asks for a name, starting from [initial]. [onDone] gets the name typed, or null when the dialog
 * is cancelled or dismissed; the caller closes the dialog.
 */
@Composable
fun NameDialog(title: String, confirm: String, initial: String = "", onDone: (String?) -> Unit) {
    // remember has no key, so initial is read only the first time; a later initial does not reset
    // the text typed.
    var name by remember { mutableStateOf(initial) }
    // Confirm stays disabled while the name is blank. The name is passed without trimming, so "
    // Notes " reaches onDone as typed.
    AlertDialog(
        onDismissRequest = { onDone(null) },
        confirmButton = {
            TextButton(onClick = { onDone(name) }, enabled = name.isNotBlank()) { Text(confirm) }
        },
        dismissButton = {
            TextButton(onClick = { onDone(null) }) { Text(Localizer.localize("Cancel")) }
        },
        title = { Text(title) },
        text = { OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true) },
    )
}
