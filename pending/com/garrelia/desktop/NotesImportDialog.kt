package com.garrelia.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.ReadingNote
import com.garrelia.core.notes.NotesImportCheck
import com.garrelia.core.notes.NotesImportCheck.RewordChoice
import androidx.compose.material3.Text as TextLabel

private val WarnTint = Color(0xFFC93400)

@Composable
private fun RewordedRow(note: ReadingNote, check: NotesImportCheck, onChoose: (RewordChoice) -> Unit) {
    val options = listOf(
        RewordChoice.withOriginalWords to Localizer.localize("Accept, with the Words It Had"),
        RewordChoice.asIs to Localizer.localize("Accept"),
        RewordChoice.discard to Localizer.localize("Discard")
    )
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        // A note with no entry in reworded shows an empty "Was" quote rather than failing.
        val was = check.reworded[note.id].orEmpty()
        TextLabel(Localizer.localize("Was: “%1\$@”", was), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        TextLabel(Localizer.localize("Here: “%1\$@”", note.quote.orEmpty()), style = MaterialTheme.typography.bodySmall)
        ChoiceRow(
            Localizer.localize("Take In"),
            check.choiceFor(note.id),
            options.map { it.first },
            { choice -> options.first { it.first == choice }.second }
        ) { onChoose(it) }
    }
}

@Composable
private fun RewordedRows(
    check: NotesImportCheck,
    onAll: (RewordChoice) -> Unit,
    onOneByOne: () -> Unit,
    onChoose: (ReadingNote, RewordChoice) -> Unit
) {
    val notes = check.rewordedNotes
    // With no reworded notes, neither the headline nor any button or row is drawn.
    if (notes.isEmpty()) return
    // One passage gets its own string so the headline never reads "1 passages".
    val headline = if (notes.size == 1) {
        Localizer.localize("1 passage is worded otherwise in this book: another edition, changed a little.")
    } else {
        Localizer.localize("%1\$@ passages are worded otherwise in this book: another edition, changed a little.", notes.size)
    }
    checkLine(headline, Icons.Outlined.Warning, WarnTint)
    // Over ten, offer one answer for all of them, or a way to take them one by one.
    if (notes.size > 10) {
        listOf(
            RewordChoice.withOriginalWords to Localizer.localize("Accept All, with the Words They Had"),
            RewordChoice.asIs to Localizer.localize("Accept All as This Edition Words Them"),
            RewordChoice.discard to Localizer.localize("Discard All of Them")
        ).forEach { (choice, label) ->
            TextButton(onClick = { onAll(choice) }) { TextLabel(label) }
        }
        TextButton(onClick = onOneByOne) {
            TextLabel(Localizer.localize("Take Them One by One"))
        }
    } else {
        // Each row's choice is passed on together with the note it belongs to.
        notes.forEach { note -> RewordedRow(note, check) { onChoose(note, it) } }
    }
}
