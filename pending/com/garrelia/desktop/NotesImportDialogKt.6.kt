package com.garrelia.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.notes.NotesImportCheck
import androidx.compose.material3.Text as AppText

// Scrollable list of notes whose rewording can be chosen; a choice is stored as an
// updated copy of the check under the entry's id.
@Composable
private fun NoteList(
    check: NotesImportCheck?,
    choices: SnapshotStateMap<String, NotesImportCheck>,
    entryId: String,
) {
    Column(
        Modifier
            .width(520.dp)
            .height(480.dp)
            .verticalScroll(rememberScrollState())
    ) {
        // A null check lists no notes.
        check?.notesWithRewording()?.forEach { note ->
            val onChoice = remember(choices, entryId, check, note) {
                { choice: NotesImportCheck.RewordChoice ->
                    choices[entryId] = check.copy(rewordedChoices = check.rewordedChoices + (note.id to choice))
                    // Pins the handler's result to Unit.
                    Unit
                }
            }
            RewordedRow(note = note, check = check, onChoice = onChoice)
        }
    }
}

// Shown only while no result text is set; enabled once at least one entry has both a
// check and a matching book.
@Composable
private fun ImportConfirmButton(
    imported: SnapshotStateList<BookRecord>,
    chooser: ChooserState,
    checks: SnapshotStateMap<String, NotesImportCheck>,
    matches: SnapshotStateMap<String, BookRecord>,
    library: LibraryController,
    metadata: SnapshotStateMap<String, Map<String, String>>,
    resultText: MutableState<String?>,
) {
    if (getText(resultText) == null) {
        // Keyed on every argument, so the handler is rebuilt only when one of these state objects
        // changes.
        val onConfirm = remember(imported, chooser, checks, matches, library, metadata, resultText) {
            { confirmButtonAction(imported, chooser, checks, matches, library, metadata, resultText) }
        }
        // The maps are read on every recomposition, so the button enables as soon as some entry
        // key has both a check and a match.
        TextButton(
            onClick = onConfirm,
            enabled = chooser.entries.any { entry -> checks[entry.key] != null && matches[entry.key] != null },
        ) {
            AppText(Localizer.localize("Import"))
        }
    }
}

@Composable
private fun ImportDismissButton(onDismiss: () -> Unit, resultText: MutableState<String?>) {
    TextButton(onClick = onDismiss) {
        // The dismiss button is always shown; its label turns to Done once a result text exists.
        AppText(if (getText(resultText) == null) Localizer.localize("Cancel") else Localizer.localize("Done"))
    }
}
