package com.garrelia.desktop

import com.garrelia.core.reader.ReaderState
import kotlinx.coroutines.CoroutineScope

/**
 * Updates the reader offsets and forgets the book's key; if the selected library's id is that key,
 * the selection is cleared and the session's current book is opened again.
 */
internal class BookCloseHandler(
    private val reader: ReaderState,
    private val deltaX: Float,
    private val deltaY: Float,
    private val bookSession: BookSession,
    private val library: LibraryController,
    private val session: ReaderSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        reader.updatePageMargins(deltaX, deltaY)
        reader.forgetKey(bookSession.book.key)
        // The selection is cleared only when it equals this book's key, and the key has already been
        // forgotten by then.
        if (library.currentLibraryId == bookSession.book.key) {
            library.selectLibrary(null)
            // The current book is reopened only after the selection is cleared.
            session.openCurrentBook()
        }
    }
}
