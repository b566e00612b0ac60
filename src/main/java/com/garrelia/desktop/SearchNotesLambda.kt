package com.garrelia.desktop

import com.garrelia.core.model.ReadingNote
import com.garrelia.core.notes.NoteAnchors
import kotlinx.coroutines.CoroutineScope

/**
 * Resolves each note's anchor against [text].
 */
internal class SearchNotesLambda(
    private val notes: List<ReadingNote>,
    private val text: String,
) {
    /**
     * Delegates straight to NoteAnchors.locateAnchors with the constructor's notes and text,
     * returning its list of Moved entries.
     */
    suspend fun runSearch(scope: CoroutineScope): List<NoteAnchors.Moved> =
        NoteAnchors.locateAnchors(notes, text)
}
