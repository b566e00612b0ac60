/*
 * Treats entered text as a note id and, when a matching note exists, puts it into editingNote.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.ReadingNote

internal class NoteSaveCallback(
    private val notes: List<ReadingNote>,
    private val library: LibraryController,
    private val session: ReadingSession,
    private val format: BookFormat,
    private val editingNote: MutableState<ReadingNote?>,
) : (String) -> Unit {

    override fun invoke(value: String) = onTextEntered(value)

    private fun onTextEntered(text: String) {
        // Checks the given notes before querying the library for this book and format.
        val editing = notes.firstOrNull { it.id == text }
            ?: library.getNotes(session.book.key, format).firstOrNull { it.id == text }

        // No match leaves editingNote unchanged.
        editing?.let {
            editingNote.value = it
        }
    }
}
