/*
 * Turns a record and a given notes list into export text, in a format picked by the numeric mode.
 */
package com.garrelia.desktop

import com.garrelia.core.model.BookRecord
import com.garrelia.core.model.ReadingNote
import com.garrelia.core.notes.ExportedBook
import com.garrelia.core.notes.NoteExporter

internal class ExportTextLambda(
    private val mode: Int,
    private val controller: LibraryController,
    private val record: BookRecord,
    private val notes: List<ReadingNote>,
) {
    /**
     * Mode 0 gives highlights text and 1 gives Markdown; any other value, negatives included,
     * gives a CSV holding just this one book.
     */
    suspend fun runSuspend(): String = when (mode) {
        0 -> NotesExporter.highlightsText(record, notes)
        1 -> NoteExporter.toMarkdown(ExportedBook(record.title, record.authors, notes))
        else -> NoteExporter.toCsv(listOf(ExportedBook(record.title, record.authors, notes)))
    }
}
