package com.garrelia.desktop

import kotlinx.coroutines.CoroutineScope

/** Selects the session's first book in the library and sets split mode when the session holds two books. */
internal class BookSelectionLoader(
    private val session: ReaderSession,
    private val library: LibraryController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // An empty session selects nothing.
        session.books.firstOrNull()?.let { library.rememberOpen(it.book) }
        // This runs on every call, so split mode is turned off for zero, one or three or more
        // books.
        library.setLeftOpenBeside(session.books.size == 2)
    }
}
