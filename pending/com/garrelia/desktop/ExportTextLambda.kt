package com.garrelia.desktop

import com.garrelia.core.model.BookRecord
import com.garrelia.core.model.ReadingNote

internal class ExportTextLambda(
    private val mode: Int,
    private val controller: LibraryController,
    private val record: BookRecord,
    private val notes: List<ReadingNote>,
) {
    /**
     * Any mode other than 0 or 1 falls through to the Readwise CSV export.
     */
    suspend fun runSuspend(): String = when (mode) {
        0 -> controller.exportNotes(record, notes, true)
        1 -> controller.exportMarkdown(record, notes)
        else -> controller.exportReadwiseCsv(record, notes)
    }
}
