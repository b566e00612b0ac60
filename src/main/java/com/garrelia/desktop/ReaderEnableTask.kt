package com.garrelia.desktop

import com.garrelia.core.reader.GoogleFontsRepository
import kotlinx.coroutines.CoroutineScope

/** Refreshes the repository's font list. */
internal class ReaderEnableTask(
    private val repository: GoogleFontsRepository,
) {

    /** Ask the repository to refresh its font list. */
    suspend fun runSuspend(scope: CoroutineScope) {
        // This suspends the caller until the repository's refresh returns. Every run passes true.
        repository.refreshFontList(true)
    }
}
