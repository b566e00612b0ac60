package com.garrelia.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Preloads the page for the given index after a short delay when the source is cached. */
internal class DelayedPageRefresh(
    private val pageSource: PageSource,
    private val controller: LibraryController,
    private val index: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val source = pageSource as? CachedPageSource ?: return
        // The delay can be cancelled, so a cancelled scope never preloads, and a non-cached source
        // returns before waiting at all.
        delay(500)
        source.prefetchPages(listOf(index.coerceIn(0, (source.pageCount - 1).coerceAtLeast(0))))
    }
}
