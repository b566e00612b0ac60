package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.MarkLink
import com.garrelia.core.model.NoteStyle
import com.garrelia.core.model.ReadingNote
import com.garrelia.core.notes.PassageMatcher
import com.garrelia.core.model.toNoteAppearance
import com.garrelia.core.model.withAppearance
import com.garrelia.core.model.withLink
import com.garrelia.core.model.withRange

/**
 * Key handler for the note editor. It holds every argument saveNoteEditor needs, so a save can run
 * from the key event alone.
 */
internal class SubmitKeyListener(
    private val flag: Boolean,
    private val onSubmit: () -> Unit,
    private val note: ReadingNote,
    private val passage: PassageMatcher.Found,
    private val controller: LibraryController,
    private val title: String,
    private val format: BookFormat,
    private val body: MutableState<String>,
    private val link: MutableState<MarkLink>,
    private val address: MutableState<String>,
    private val style: MutableState<NoteStyle>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = isSubmitKeyEvent(event)

    // Ctrl+Enter (or Cmd+Enter) saves the note.
    fun isSubmitKeyEvent(event: KeyEvent): Boolean =
        if (event.type == KeyEventType.KeyDown && event.key == Key.Enter && (event.isCtrlPressed || event.isMetaPressed)) {
            // Only key-down is matched, so one Ctrl+Enter or Cmd+Enter press saves once; the
            // key-up of that press returns false.
            saveNoteEditor(flag, onSubmit, note, passage, controller, title, format, body, link, address, style)
            // Returning true marks the event handled; every other key returns false and passes on.
            true
        } else {
            false
        }
}

/**
 * The note editor's save of an edited [note], as its Save button does: the typed [body], [address]
 * (an empty one is stored as none) and [link], the passage moved to the words [passage] found, and
 * a changed [style], which also becomes the style of new notes. Nothing is saved unless [canSave];
 * [onSubmit] closes the editor after the save. [title] and [format] name the book the editor is for.
 */
internal fun saveNoteEditor(
    canSave: Boolean,
    onSubmit: () -> Unit,
    note: ReadingNote,
    passage: PassageMatcher.Found,
    controller: LibraryController,
    title: String,
    format: BookFormat,
    body: MutableState<String>,
    link: MutableState<MarkLink>,
    address: MutableState<String>,
    style: MutableState<NoteStyle>,
) {
    if (!canSave) return
    var updated = note.withLink(link.value).copy(locationLabel = address.value.trim().ifEmpty { null }, text = body.value)
        .withRange(note.chapterPath.orEmpty(), passage.start, passage.end, passage.text)
    if (style.value != note.toNoteAppearance()) {
        updated = updated.withAppearance(style.value)
        controller.updateNotePreferences { it.withNoteStyle(style.value) }
    }
    controller.updateNote(updated.copy(updatedAt = System.currentTimeMillis()))
    onSubmit()
}
