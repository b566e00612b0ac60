/*
 * Scrolls the reader list to a search match by loading the page's text boxes, finding the matched
 * text, scaling its first box to pixels and letting LinkResolver pick an offset within that page
 * item.
 */
package com.garrelia.desktop

import com.garrelia.desktop.PagesReaderUi.readFloat
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.garrelia.core.notes.BoxedText
import com.garrelia.core.reader.LinkResolver
import com.garrelia.core.search.TextMatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Scrolls the list so the first box of the matched text is visible. */
internal class ScrollToHighlight(
    private val notes: SnapshotStateMap<Int, BoxedText>,
    private val match: TextMatch,
    private val density: Density,
    private val pageSource: PageSource,
    private val listState: LazyListState,
    private val scaleState: MutableState<Float>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Reads the notes map first, otherwise loads on the IO dispatcher without caching; a
        // failed or null load ends the scroll quietly.
        val cached = notes[match.chapter]
            ?: withContext(Dispatchers.IO) { runCatching { pageSource.getPageNotes(match.chapter) }.getOrNull() }
            ?: return
        val range = LinkResolver.findMatchRange(cached.text, match.matched, match.offset) ?: return
        val rect = cached.boxesAndCounts(range.first, range.last + 1).first.firstOrNull() ?: return
        // Pixels per page unit are 760 dp times the zoom over the page's first size component; at
        // zoom 1 and density 1, a 380-wide page gives 2.
        val scale = with(density) { (760f * readFloat(scaleState)).dp.toPx() } /
                pageSource.getPageSize(match.chapter).first.toDouble()
        val scrollPosition = LinkResolver.computeScrollOffset(
            rect.minY * scale,
            rect.maxY * scale,
            listState.layoutInfo.viewportSize.height.toDouble(),
        )
        listState.scrollToItem(match.chapter, scrollPosition.toInt())
    }
}
