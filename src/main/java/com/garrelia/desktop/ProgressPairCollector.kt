/*
 * Collects a chapter layout with a page index and turns each pair into a saved reading place and a
 * viewer navigation event. Null emissions are ignored, and the chapter comes from pageState.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.max

internal class ProgressPairCollector(
    private val controller: LibraryController,
    private val session: ReadingSession,
    private val count: Int,
    private val viewer: ViewerState,
    private val pageState: MutableState<Int>
) : FlowCollector<Pair<ChapterLayout, Int>?> {
    override suspend fun emit(value: Pair<ChapterLayout, Int>?) {
        collectPair(value)
    }

    private suspend fun collectPair(pair: Pair<ChapterLayout, Int>?) {
        if (pair == null) {
            return
        }
        val (layout, pageIndex) = pair
        // Page 3 of a 12-page layout gives 0.25, and a zero page count divides by 1 instead.
        val pct = (pageIndex.toDouble() / max(layout.pageCount, 1)).coerceIn(0.0, 1.0)
        controller.touchSession(session.book)
        // The saved block position is the first value from locatePage. Overall progress is the
        // chapter plus the page fraction, divided by the chapter count.
        controller.saveReadingPlace(session.book, ReadingPlace(readInt(pageState), layout.locatePage(pageIndex).first, ((readInt(pageState) + pct) / max(count, 1)).coerceIn(0.0, 1.0), System.currentTimeMillis(), scroll = pct, format = session.file.formatName))
        viewer.onNavigate.invoke(com.garrelia.core.reader.ChapterPlace(readInt(pageState), max(count, 1), pct))
    }
}

private fun readInt(state: MutableState<Int>): Int = state.value
