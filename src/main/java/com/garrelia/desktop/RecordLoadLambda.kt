/*
 * Defers opening a book record through NotesExporter with the owning controller and returns its
 * result.
 */
package com.garrelia.desktop

import com.garrelia.core.model.BookRecord

internal class RecordLoadLambda(
    private val owner: LibraryController,
    private val record: BookRecord,
) {
    suspend fun runSuspend() =
        com.garrelia.desktop.NotesExporter.openBook(owner, record)
}
