package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.notes.NotesImportCheck
import androidx.compose.material3.Text as TextLabel

/**
 * Draws one block per chooser entry. Every map is looked up by entryId, so entries that share an
 * id share a record, check and selection.
 */
@Composable
private fun notesImportContent(chooser: ChooserState, recordsByEntry: SnapshotStateMap<String, BookRecord?>, queryState: MutableState<String?>, checks: SnapshotStateMap<String, NotesImportCheck?>, selections: SnapshotStateMap<String, Boolean>, resetState: MutableState<String?>, messageState: MutableState<String?>, pickedBooks: SnapshotStateList<BookRecord>, onRefresh: () -> Unit, controller: LibraryController) {
    // The size is fixed at 540 by 520 dp, so a long entry list scrolls inside it instead of
    // growing the dialog.
    Column(modifier = Modifier.width(540.dp).height(520.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        chooser.entries.forEach { entry ->
            ColourPicker.FormHeader(summaryText(entry))
            val record = recordsByEntry[entry.entryId]
            // With no record for the entry, a choose-book button replaces the target row and the
            // check rows.
            if (record != null) {
                Row(Modifier.fillMaxWidth().clickable { setStateFromItem(entry, queryState) }.padding(vertical = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    TextLabel(Localizer.localize("Into"), Modifier.weight(1f))
                    TextLabel(record.title, color = MaterialTheme.colorScheme.onSurfaceVariant, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
                val check = checks[entry.entryId]
                // A missing selection counts as unchecked, the same as false.
                val checked = selections[entry.entryId] == true
                checkRows(check, checked) { putSelection(selections, entry, it) }
                // The reworded rows appear only when a check exists for this entry.
                checks[entry.entryId]?.let { current -> RewordedRows(current, { setAllChoices(checks, entry, current, it) }, { resetStateFromItem(entry, resetState) }) { note, choice -> setNoteChoice(checks, entry, current, note, choice) } }
            } else TextButton({ assignStateFromItem(entry, queryState) }) { ChooseBookRow() }
            HorizontalDivider(Modifier.padding(vertical = 6.dp))
        }
        // The picked-book buttons show only while a message is set.
        getText(messageState)?.let { message ->
            TextLabel(message, Modifier.padding(vertical = 8.dp))
            pickedBooks.forEach { TextButton({ runThenRefresh(onRefresh, controller, it) }) { OpenBookRow(it, this) } }
        }
    }
}
