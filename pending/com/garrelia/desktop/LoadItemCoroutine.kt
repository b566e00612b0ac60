package com.garrelia.desktop

import com.garrelia.core.epub.Book
import kotlinx.coroutines.CoroutineScope

class LoadItemCoroutine(
    private val controller: com.garrelia.desktop.LibraryController,
    private val session: ReadingSession
) {
    /**
     * Any failure from openReader is not caught here and reaches the caller.
     */
    suspend fun runSuspend(scope: CoroutineScope): Book {
        return controller.openReader(session)
    }
}
