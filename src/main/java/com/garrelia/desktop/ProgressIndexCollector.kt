/*
 * Collects block indices and turns each one into reading progress: it touches the session, saves a
 * reading place and then calls the viewer's navigation callback. The chapter number is read again
 * from pageState at each use.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.max

internal class ProgressIndexCollector(
    private val items: List<TextBlock>,
    private val controller: LibraryController,
    private val session: ReadingSession,
    private val count: Int,
    private val viewer: ViewerState,
    private val pageState: MutableState<Int>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        collectIndex(value)
    }

    private suspend fun collectIndex(index: Int) {
        // This is the share of the chapter's blocks passed, so index 5 of 20 blocks gives 0.25. It
        // is not clamped here, so each use clamps it.
        val pct = index.toDouble() / items.size
        controller.touchSession(session.book)
        // Overall progress is the chapter index plus the fraction read within it, over the chapter count
        controller.saveReadingPlace(session.book, ReadingPlace(readInt(pageState), index, ((readInt(pageState) + pct) / max(count, 1)).coerceIn(0.0, 1.0), System.currentTimeMillis(), scroll = pct.coerceIn(0.0, 1.0), format = session.file.formatName))
        // max(count, 1) keeps the chapter total at least 1 when count is zero.
        viewer.onNavigate.invoke(com.garrelia.core.reader.ChapterPlace(readInt(pageState), max(count, 1), pct.coerceIn(0.0, 1.0)))
    }
}

private fun readInt(state: MutableState<Int>): Int = state.value
