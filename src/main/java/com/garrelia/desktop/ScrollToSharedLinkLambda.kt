/*
 * When a shared link is pending, runs the reader host's sync loop for the link's document, passing
 * a block that asks the markup loader for a page index using the list state and flag.
 */
package com.garrelia.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import com.garrelia.core.readers.SharedLink
import kotlinx.coroutines.CoroutineScope

class ScrollToSharedLinkLambda(
        private val link: SharedLink?,
        private val app: AppState,
        private val markup: MarkupLoader,
        private val lazyState: LazyListState,
        private val flag: State<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // With no link there is nothing to sync.
        val pending = link ?: return
        app.sharedLinks.readerHost.runSyncLoop(pending.doc) {
            markup.findPageIndex(lazyState, flag)
        }
    }
}
