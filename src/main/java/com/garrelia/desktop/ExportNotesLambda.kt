/*
 * Builds export text from the controller's notes for one record, with blankLinesBetweenNotes off,
 * unlike the highlights export.
 */
package com.garrelia.desktop

import com.garrelia.core.model.BookRecord

internal class ExportNotesLambda(
    private val controller: LibraryController,
    private val record: BookRecord,
) {
    suspend fun runSuspend(): String =
        NotesExporter.notesText(
            controller.notesFor(record), blankLinesBetweenNotes = false,
        )
}
