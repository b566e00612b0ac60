/*
 * Opens the held BookRecord through NotesExporter.openBook, with the held AppState, and returns
 * the resulting epub Book.
 */
package com.garrelia.desktop

import com.garrelia.core.epub.Book
import com.garrelia.core.model.BookRecord

internal class OpenBookCoroutine(
    private val state: AppState,
    private val record: BookRecord,
) {
    suspend fun runSuspend(): Book = NotesExporter.openBook(state, record)
}
