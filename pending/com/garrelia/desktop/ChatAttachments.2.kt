package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookFile
import androidx.compose.material3.Text as AppText

/**
 * Content of the format chooser: one checkable row per book file and, when the
 * book has notes or highlights, a row to include them with a short explanation.
 */
@Composable
private fun ChooseFormatsContent(
    files: List<BookFile>,
    selected: MutableState<List<BookFile>>,
    noteCount: Int,
    includeNotes: MutableState<Boolean>,
) {
    Column {
        // Rows follow the order of files; an empty list leaves no file rows.
        for (file in files) {
            Row(
                Modifier.fillMaxWidth().clickable { toggleAttachment(file, selected) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both the row click and the checkbox change the same selected state, so either
                // can be tapped.
                Checkbox(getSelectedBooks(selected).contains(file), { setAttachmentSelected(file, selected, it) })
                AppText(file.displayName)
            }
        }
        // The notes row and its explanation appear only when noteCount is above zero, so a book
        // without notes shows just the file rows.
        if (noteCount > 0) {
            Row(
                Modifier.fillMaxWidth().clickable { toggleAdding(includeNotes) }.padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // As with the file rows, the row click and the checkbox both update includeNotes.
                Checkbox(isAllFormatsChecked(includeNotes), { setAdding(includeNotes, it) })
                // Exactly one note takes the singular text; any other count fills %1$@ in the
                // plural text.
                AppText(
                    if (noteCount == 1) Localizer.localize("Include My 1 Note or Highlight")
                    else Localizer.localize("Include My %1$@ Notes & Highlights", noteCount)
                )
            }
            AppText(
                Localizer.localize("They are taken into the book on your friend's side, where their words are in its text."),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
