package com.garrelia.desktop

import com.garrelia.core.reader.ReaderState
import kotlinx.coroutines.CoroutineScope

/** Passes the two offsets on to the reader state. */
internal class PageScrollAction(
    private val reader: ReaderState,
    private val deltaX: Float,
    private val deltaY: Float,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The offsets are passed on unchanged, and the scope goes unused.
        reader.updatePageMargins(deltaX, deltaY)
    }
}
