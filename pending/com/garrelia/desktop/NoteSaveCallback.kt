package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.ReadingNote

/**
 * Looks up a note for entered text and, if one is found, makes it the note being edited.
 */
internal class NoteSaveCallback(
    private val notes: List<ReadingNote>,
    private val library: LibraryController,
    private val session: ReadingSession,
    private val format: BookFormat,
    private val editingNote: MutableState<ReadingNote?>,
) : (String) -> Unit {

    override fun invoke(value: String) = onTextEntered(value)

    private fun onTextEntered(text: String) {
        val editing = findNote(notes, library, session, format, text)

        // A null result leaves the current editing note unchanged.
        editing?.let {
            setNote(editingNote, it)
        }
    }
}
