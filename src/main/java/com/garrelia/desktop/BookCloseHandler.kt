package com.garrelia.desktop

import com.garrelia.core.reader.ReaderState
import kotlinx.coroutines.CoroutineScope

/**
 * Updates the reader offsets and forgets the book's key; if the library's search query is that key,
 * the query is cleared and the session's current book is opened again.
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
        // The query is cleared only when it equals this book's key, and the key has already been
        // forgotten by then.
        if (library.srcQuery == bookSession.book.key) {
            library.selectLibrary(null)
            // The current book is reopened only after the query is cleared.
            session.openCurrentBook()
        }
    }
}
