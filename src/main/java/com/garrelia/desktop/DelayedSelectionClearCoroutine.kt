package com.garrelia.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Scrolls to the layout's place when the list is elsewhere, marks the layout as current and
 * clears the mark after three seconds unless it was replaced meanwhile.
 */
internal data class DelayedSelectionClearCoroutine(
    private val session: ReaderSessionEntry?,
    private val page: PdfBook?,
    private val viewer: ViewerState,
    private val readerState: ReaderViewState,
    private val list: LazyListState,
    private val flag: State<Boolean>,
    private val index: Int,
    private val scope: CoroutineScope,
) {

    suspend fun invokeWithScope() {
        val layout = session?.state ?: return
        if (page == null) return
        // If the list already shows that page, nothing is marked or scrolled.
        if (readerState.findPageIndex(list, flag) == layout.place.chapter) return
        viewer.parallelTarget = layout
        readerState.scrollToPage(index, scope, flag, list, layout.place.chapter)
        // The mark stays visible for 3000 ms.
        delay(3000L)
        // Cleared only if no newer layout replaced the mark during the delay.
        if (viewer.parallelTarget == layout) viewer.parallelTarget = null
    }
}
