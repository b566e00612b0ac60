package com.garrelia.desktop

import com.garrelia.core.readers.ClubReadingManager
import kotlinx.coroutines.CoroutineScope

/** Calls the manager for the given index and passes any returned message on to the library. */
internal class LoadTextCoroutine(
    private val manager: ClubReadingManager,
    private val index: Int,
    private val library: LibraryController,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Only a non-null message from leaveBook reaches the library; otherwise the status stays
     * unchanged.
     */
    override suspend operator fun invoke(scope: CoroutineScope) {
        manager.leaveBook(index)?.let { library.setStatusMessage(it) }
    }
}
