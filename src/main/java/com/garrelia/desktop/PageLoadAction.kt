package com.garrelia.desktop

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.garrelia.core.reader.LinkResolver.Link
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the link list for one page into [cache] when loading is requested
 * and the page has no cached entry yet. The fetch runs on the IO dispatcher.
 */
internal class PageLoadAction(
    val needsLoad: Boolean,
    private val cache: SnapshotStateMap<Int, List<Link>>,
    private val pageIndex: Int,
    private val source: PageSource,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // Returns before fetching when loading is off or the page already has an entry, so a
        // cached page is never fetched again.
        if (!needsLoad || cache[pageIndex] != null) return
        val links = withContext(Dispatchers.IO) {
            LinkFetcher(source, pageIndex).fetchLinks(this)
        }
        // A null result leaves the cache untouched.
        if (links != null) cache[pageIndex] = links
    }
}
