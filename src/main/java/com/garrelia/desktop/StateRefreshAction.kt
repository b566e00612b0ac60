/*
 * Suspend action that starts loadMore with the feed and busy states and the loader.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.opds.BrowseFeed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StateRefreshAction(
    private val scope: CoroutineScope,
    private val state: MutableState<BrowseFeed?>,
    private val busy: MutableState<Boolean>,
    private val loader: BrowseFeed.FeedLoader
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // Launched in the stored scope, so invoke returns without waiting for the load.
        scope.launch { loadMore(loader, state, busy) }
    }
}
