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
