/*
 * On each position report, while notes are visible, builds a ReadingPlace from the chapter index
 * and in-page progress and saves it to the library. It then tells the page style about the move
 * and hides the fullscreen chrome. In paged mode it also records a spread override in the current
 * position map and increments counter so that observers see the change.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garrelia.core.epub.PagePositionMap
import com.garrelia.core.reader.ChapterPlace
import kotlinx.coroutines.flow.FlowCollector

/** Saves the resolved reading place whenever the viewer reports a position. */
internal class ReadingPositionCollector(
    private val reader: ReaderController,
    private val library: LibraryController,
    private val session: ReadingSession,
    private val pageCount: Int,
    private val pageStyle: FlowPageStyle,
    private val fullscreen: FullscreenController,
    private val loadedBlocks: State<Pair<Int, List<TextBlock>>>,
    private val blocks: List<TextBlock>,
    private val positions: State<PagePositionMap>,
    private val counter: MutableState<Int>,
) : FlowCollector<Triple<Int, Int, Double>> {

    override suspend fun emit(value: Triple<Int, Int, Double>) = collectPosition(value)

    private suspend fun collectPosition(triple: Triple<Int, Int, Double>) {
        val pageIndex = triple.first
        val inPage = triple.third

        // Reports that arrive while notes are hidden are dropped, so nothing is saved.
        if (!reader.isNotesVisible) return
        val clampedProgress = inPage.coerceIn(0.0, 1.0)
        // The item index comes from the reader's range only when the loaded blocks belong to this
        // page; otherwise it is -1.
        val segment =
            reader.getRange()?.first?.let { localIndex ->
                val pageForArticle = localIndex.takeIf { loadedBlocks.value.first == pageIndex }
                pageForArticle?.let { findIndex(loadedBlocks.value.second, it) }
            } ?: -1
        library.touchSession(session.book)
        // Fraction example: page 2 of 5 at progress 0.5 gives (2 + 0.5) / 5 = 0.5, and a pageCount
        // of 0 is treated as 1.
        library.saveReadingPlace(
            session.book,
            ReadingPlace(
                chapter = pageIndex,
                item = segment,
                fraction = ((pageIndex + clampedProgress) / pageCount.coerceAtLeast(1).toDouble()).coerceIn(0.0, 1.0),
                at = System.currentTimeMillis(),
                scroll = clampedProgress,
                format = session.file.formatName,
            )
        )
        pageStyle.onNavigate(ChapterPlace(pageIndex, maxOf(pageCount, 1), clampedProgress))
        val state = readDisplayState(positions)
        state?.let { pos ->
            if (reader.isPagedMode) {
                pos.setOverride(pageIndex, reader.spreadPageCount)
                counter.value += 1
            }
        }
        fullscreen.hideChrome()
    }
}

private fun readDisplayState(state: State<PagePositionMap>): PagePositionMap? = state.value
