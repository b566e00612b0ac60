/*
 * Keeps the page editor and the page state on the page shown in a lazy list. snapshotFlow runs the
 * loader's page lookup again whenever the Compose state it reads changes, and emits only new
 * results. The nested collector clamps each index, moves the editor to it, then stores it in
 * pageState.
 */
package com.garrelia.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.garrelia.core.markup.PageEditor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.max

class VisiblePageTracker(
    private val loader: MarkupLoader,
    private val listState: LazyListState,
    private val flag: State<Boolean>,
    private val pageEditor: PageEditor,
    private val pageState: MutableState<Int>
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        val snapshot = snapshotFlow { loader.findPageIndex(listState, flag) }
        snapshot.collect(PageIndexCollector(pageEditor, pageState))
    }

    private class PageIndexCollector(
        private val pageEditor: PageEditor,
        private val pageState: MutableState<Int>
    ) : FlowCollector<Int> {
        override suspend fun emit(value: Int) {
            collectIndex(value)
        }

        private suspend fun collectIndex(index: Int) {
            // Clamps into 0..pageCount-1, so index 7 with 5 pages becomes 4. With no pages the
            // range shrinks to 0.
            val safe = index.coerceIn(0, max(pageEditor.pageCount - 1, 0))
            pageEditor.goToPage(safe)
            pageState.value = safe
        }
    }
}
