/*
 * Suspend action that loads a whole browse feed and stores it in Compose state.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.opds.BrowseFeed
import kotlinx.coroutines.CoroutineScope

internal class BrowseLoadAction(
    private val feed: BrowseFeed,
    private val loader: BrowseFeed.FeedLoader,
    private val state: MutableState<BrowseFeed?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any failure yields the original feed, with no error recorded.
        val loaded = runCatching { feed.loadAll(loader) }.getOrElse { feed }
        state.value = loaded
    }
}
