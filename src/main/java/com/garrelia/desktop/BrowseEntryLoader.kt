/*
 * Suspend action that selects an entry's letter in a browse feed and publishes the resulting feed
 * to Compose state.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.opds.BrowseEntry
import com.garrelia.core.opds.BrowseFeed
import kotlinx.coroutines.CoroutineScope

internal class BrowseEntryLoader(
    private val feed: BrowseFeed,
    private val entry: BrowseEntry,
    private val loader: BrowseFeed.FeedLoader,
    private val pendingState: MutableState<String?>,
    private val currentState: MutableState<BrowseFeed?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val selectedFeed = try {
            feed.selectLetter(entry, loader)
        } catch (e: Exception) {
            pendingState.value = errorMessage(e)
            feed
        }
        currentState.value = selectedFeed
    }
}
