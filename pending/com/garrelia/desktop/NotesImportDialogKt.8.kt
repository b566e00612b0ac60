package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.model.ReadingNote
import com.garrelia.core.notes.NotesImportCheck
import java.util.Locale
import androidx.compose.material3.Text as AppText

private fun setStateFromItem(item: ChooserState.ChooserItem, state: MutableState<String>) {
    setMessage(state, item.id)
}

private fun putSelection(
    map: SnapshotStateMap<String, Boolean>,
    item: ChooserState.ChooserItem,
    keep: Boolean,
) {
    map[item.id] = keep
}

private fun setAllChoices(
    items: SnapshotStateMap<String, NotesImportCheck>,
    item: ChooserState.ChooserItem,
    b1: NotesImportCheck,
    choice: NotesImportCheck.RewordChoice,
) {
    // Replaces the whole choices map with one entry per reworded note, so no earlier per-note
    // picks survive. A new copy is stored so the state map sees a changed value and recomposes.
    items[item.id] =
        b1.copy(choices = b1.rewordings.keys.associateWith { choice })
}

private fun resetStateFromItem(item: ChooserState.ChooserItem, state: MutableState<String>) {
    setTitle(state, item.id)
}

private fun setNoteChoice(
    items: SnapshotStateMap<String, NotesImportCheck>,
    item: ChooserState.ChooserItem,
    b1: NotesImportCheck,
    note: ReadingNote,
    choice: NotesImportCheck.RewordChoice,
) {
    // Adding the pair to the map overrides any earlier choice for this note and leaves the others
    // untouched.
    items[item.id] =
        b1.copy(choices = b1.choices + (note.id to choice))
}

private fun assignStateFromItem(item: ChooserState.ChooserItem, state: MutableState<String>) {
    setMessage(state, item.id)
}

private fun runThenRefresh(
    function: () -> Unit,
    refreshState: AppState,
    record: BookRecord,
) {
    // The action runs before the refresh, so updateBook sees its effect.
    function()
    refreshState.updateBook(record)
}

@Composable
private fun OpenBookRow(record: BookRecord, scope: RowScope) {
    AppText(Localizer.localize("Open \u201c%1\$@\u201d", record.title))
}

private fun toUpperLabel(b1: BookFormat): CharSequence {
    // Locale.ROOT keeps the label the same in every locale; for example, Turkish would turn "i"
    // into a dotted capital.
    return b1.name.uppercase(Locale.ROOT)
}

// True when every reworded note is set to the given choice.
private fun allChoicesAre(b1: NotesImportCheck, choice: NotesImportCheck.RewordChoice): Boolean {
    // With no reworded notes, all() returns true, so every choice reads as selected.
    return b1.rewordings.keys.all { b1.choiceFor(it) == choice }
}

private fun invokeChoice(
    function: (NotesImportCheck.RewordChoice) -> Unit,
    it: NotesImportCheck.RewordChoice,
) {
    function(it)
}

@Composable
private fun RewordedRow(a1: NotesImportCheck.RewordChoice, s: String, b1: NotesImportCheck, scope: RowScope) {
    val display = if (allChoicesAre(b1, a1)) "✓ $s" else s
    // Discard is drawn in the error colour, and every other choice in primary.
    val tint = if (a1 == NotesImportCheck.RewordChoice.discard) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    AppText(display, color = tint)
}

private fun invokeNoteChoice(
    function: (ReadingNote, NotesImportCheck.RewordChoice) -> Unit,
    note: ReadingNote,
    it: NotesImportCheck.RewordChoice,
) {
    function(note, it)
}

private fun labelForChoice(list: List<Pair<NotesImportCheck.RewordChoice, String>>, a1: NotesImportCheck.RewordChoice): String {
    // first() throws NoSuchElementException when no label is listed for this choice.
    return list.first { it.first == a1 }.second
}

private fun invokeChoiceCallback(
    function: (NotesImportCheck.RewordChoice) -> Unit,
    it: NotesImportCheck.RewordChoice,
) {
    function(it)
}

private fun getText2(state: MutableState<String>): String {
    return state.value
}

private fun setText2(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getBooks(state: MutableState<List<BookRecord>>): List<BookRecord> {
    return state.value
}

private fun setBooks(state: MutableState<List<BookRecord>>, value: List<BookRecord>) {
    state.value = value
}

@Composable
private fun BookChooserCancelButton(requestDismiss: () -> Unit) {
    TextButton(onClick = requestDismiss) {
        AppText(Localizer.localize("Cancel"))
    }
}
