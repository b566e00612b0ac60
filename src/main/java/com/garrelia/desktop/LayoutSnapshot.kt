package com.garrelia.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal fun layoutSnapshot(
    annotationState: MutableState<Int>,
    readerBinder: ReaderBinder,
    pageCache: PageItemsCache,
    items: List<AnnotationItem>,
    listState: LazyListState,
    readyFlag: State<Boolean>
): Pair<Int, Int> {
    // First is the annotation state value, second the index from computeIndex.
    return annotationState.value to computeIndex(
        readerBinder,
        pageCache,
        items,
        listState,
        readyFlag
    )
}

/** The pager state of a book's pages, as the annotation reloads name it. */
internal typealias PageItemsCache = ReaderPagerState

/**
 * The index in [items] of the first block in view: in pages, the first block of the page shown;
 * scrolled, the list's first visible item. -1 while the view is not ready or nothing is laid out.
 */
internal fun computeIndex(
    readerBinder: ReaderBinder,
    pageCache: PageItemsCache,
    items: List<AnnotationItem>,
    listState: LazyListState,
    readyFlag: State<Boolean>,
): Int {
    if (!readyFlag.value || items.isEmpty()) return -1
    val index = if (readerBinder.isPagedMode) {
        if (pageCache.document == null) return -1
        readerBinder.getRange()?.first ?: return -1
    } else {
        listState.firstVisibleItemIndex
    }
    return index.coerceIn(0, items.lastIndex)
}
