package com.garrelia.desktop

import com.garrelia.core.model.BookRecord
import com.garrelia.core.notes.HighlightsFile
import java.util.UUID

/**
 * A batch of notes files to surface, each optionally matched to a book.
 *
 * A fresh [id] per instance keeps two otherwise equal batches distinct.
 */
data class NotesArrival(
    val entries: List<Entry>,
    val id: String = UUID.randomUUID().toString(),
    val forBook: Boolean = false,
) {
    /**
     * One notes [file] and the [book] it was matched to; a null [book] means no
     * book matched.
     */
    data class Entry(
        val file: HighlightsFile,
        val book: BookRecord?,
        val id: String = UUID.randomUUID().toString(),
    )
}
