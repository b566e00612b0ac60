/*
 * Builds export text from the controller's notes for one record, with blank lines between notes
 * turned on.
 */
package com.garrelia.desktop

import com.garrelia.core.model.BookRecord

internal class ExportHighlightsLambda(
    private val controller: LibraryController,
    private val record: BookRecord,
) {
    suspend fun runSuspend(): String =
        NotesExporter.notesText(
            controller.notesFor(record), blankLinesBetweenNotes = true,
        )
}
