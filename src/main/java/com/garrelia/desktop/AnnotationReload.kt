/*
 * Reloads annotations after a page change or scroll: syncs the playback queue or scroll tracker,
 * records chapter and page count in lastPage, then runs annotationsTask when the book has a
 * playback state, after a 300 ms wait outside a relayout.
 */
package com.garrelia.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.TextLayoutResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

internal suspend fun annotationReload(
    hadPageChange: Boolean,
    book: BookEntry,
    scrollTracker: LazyListScrollTracker,
    listState: LazyListState,
    pageCache: PageItemsCache,
    readerBinder: ReaderBinder,
    lastPage: Ref.ObjectRef<Pair<Int?, Int>?>,
    annotationState: MutableState<Int>,
    pageScroller: PageScroller,
    items: List<AnnotationItem>,
    itemsState: State<Pair<Int, List<AnnotationItem>>>,
    jobs: Array<Job>,
    scope: CoroutineScope,
    readyFlag: State<Boolean>,
    pendingPageState: MutableState<Int>,
    textLayouts: HashMap<Int, TextLayoutResult>,
) {
    if (hadPageChange) {
        val newPageIndex = findReaderAnnotation(readerBinder, pageCache, annotationState)
        book.playbackQueue.update(newPageIndex, true)
    } else {
        scrollTracker.updateScroll(listState.layoutInfo)
    }
    val chapterNow = pageCache.document?.chapter
    val currentPos = chapterNow to pageCache.pageCount
    val oldPos = lastPage.element
    // True only for a page change in the same chapter with a changed page count, e.g. (3, 10) to
    // (3, 12); with no earlier record it needs a null chapter.
    val inLayoutTransition = hadPageChange && oldPos?.first == currentPos.first &&
            (oldPos.let { if (it != null) it.second != currentPos.second else true })
    // Recorded before the playback check so the next call compares against this position even when
    // nothing reloads.
    lastPage.element = currentPos
    if (book.playbackState == null) return
    // A page change within the same chapter reloads without the debounce delay
    if (!inLayoutTransition) {
        delay(300L)
    }
    annotationsTask(
        book, readerBinder, pageScroller, pageCache, items, itemsState,
        jobs, listState, scrollTracker, scope, readyFlag,
        annotationState, pendingPageState, textLayouts
    )
}
