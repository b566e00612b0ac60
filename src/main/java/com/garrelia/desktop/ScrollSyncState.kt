/*
 * When the visible flag flips, copies the list's first visible item into the view's page, or
 * scrolls the list back to the stored page.
 */
package com.garrelia.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Synchronizes scroll position and current page when the visibility flag changes.
 */
internal class ScrollSyncState(
    private val pageSource: PageSource?,
    private val visible: Boolean,
    private val viewState: ReaderViewState,
    private val listState: LazyListState,
    private val pageCount: Int,
    private val visibleState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        pageSource ?: return
        val last = readBoolean(visibleState)
        setBoolean(visibleState, visible)
        // A null previous flag or an unchanged flag skips syncing, though the new flag is already
        // stored.
        if (last == null || last == visible) return
        if (visible) {
            // Clamping keeps pages within 0..pageCount-1, and a pageCount of 0 clamps to 0.
            viewState.page = listState.firstVisibleItemIndex.coerceIn(0, (pageCount - 1).coerceAtLeast(0))
        } else if (listState.firstVisibleItemIndex != viewState.page) {
            listState.scrollToItem(viewState.page.coerceIn(0, (pageCount - 1).coerceAtLeast(0)))
        }
    }
}
