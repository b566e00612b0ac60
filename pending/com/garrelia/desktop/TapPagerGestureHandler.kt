package com.garrelia.desktop

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import com.garrelia.core.epub.Book
import com.garrelia.core.reader.PagePeel
import com.garrelia.core.reader.ReadingSettings
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs

private class TapPagerGestureHandler(
    private val pagerState: ReaderPagerState,
    private val layout: State<PageFrame>,
    private val book: Book,
    private val settings: State<ReadingSettings>,
    private val spreadState: MutableState<PageRenderState<SpreadRef>>,
    private val dragState: MutableState<ReaderPageState?>,
    private val chapters: SnapshotStateMap<Int, ChapterRef>,
    private val items: State<List<Any>>,
    private val sizeState: MutableState<IntSize>,
    private val density: Density,
    private val scope: CoroutineScope,
    private val onSelect: (Int) -> Unit,
) {
    /**
     * Handles one press. Presses inside page content are ignored; elsewhere, a quick drag may
     * start a page curl that follows the finger.
     */
    suspend operator fun AwaitPointerEventScope.invoke() {
        // Listening on the Initial pass with requireUnconsumed false lets this see the press
        // before children can consume it.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        val currentLayout = layout.value
        // A two-page layout has two content slots, each one pageWidth wide, inset by the margins.
        val tappedSidePageCount = if (currentLayout.isTwoPage) 2 else 1
        // Presses inside a page's content area are left to the page itself.
        val startedInSidePage = (0 until tappedSidePageCount).any { screenSlot ->
            down.position.x in screenSlot * currentLayout.pageWidth + currentLayout.left..
                (screenSlot + 1) * currentLayout.pageWidth - currentLayout.right &&
                down.position.y in currentLayout.top..currentLayout.height - currentLayout.bottom
        }
        if (startedInSidePage) return

        var activeCurl: ReaderPageState? = null
        var swipeDirection = 0
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // The gesture ends when the tracked pointer is missing from the event.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            val totalDx = change.position.x - down.position.x
            val totalDy = change.position.y - down.position.y
            if (activeCurl == null && change.pressed) {
                val passedSlop = abs(totalDy) > viewConfiguration.touchSlop ||
                    abs(totalDx) > viewConfiguration.touchSlop
                // Movement within touch slop is not yet a drag. A release here reaches the final
                // break with no curl.
                if (!passedSlop) continue
                // Direction comes from the vertical sign only, even when the horizontal motion
                // passed the slop.
                swipeDirection = PagePeel.sign(totalDy)
                val deltaTime = change.uptimeMillis - down.uptimeMillis
                // A slow drag, or a direction that cannot curl, ends the gesture without consuming
                // anything.
                if (!PagePeel.isFlick(totalDx, totalDy, deltaTime) ||
                    !canCurl(book, settings, spreadState, dragState, pagerState, chapters, items, swipeDirection)
                ) {
                    break
                }
                val document = pagerState.document ?: break
                val spread = findSpread(pagerState, book, chapters, items, swipeDirection) ?: break
                val pageSize = sizeState.value
                val reader = PagePeel(
                    x = 0.0,
                    y = 0.0,
                    width = pageSize.width,
                    height = pageSize.height,
                    edge = if (swipeDirection > 0) PagePeel.Edge.top else PagePeel.Edge.bottom,
                )
                val dragPage = ReaderPageState(
                    reader = reader,
                    foregroundDirection = swipeDirection,
                    foreground = SpreadRef(document = document, ref = pagerState.pageIndex),
                    background = spread,
                )
                // The curl is published before tracking starts, so later moves update the shown
                // state.
                writeCurl(dragState, dragPage)
                activeCurl = dragPage
            }
            val curl = activeCurl
            if (curl != null) {
                // Once a curl is active, its events are consumed so children do not react to them.
                change.consume()
                if (change.pressed) {
                    // Only vertical finger travel moves the fold; horizontal travel is passed as
                    // zero.
                    curl.selection = curl.reader.offsetEdgePoint(fingerDx = 0.0, fingerDy = totalDy)
                    continue
                }
                // On release, the curl is finished from the final vertical position.
                startCurl(density, scope, sizeState, pagerState, onSelect, dragState, curl, change.position.y)
            }
            break
        }
        // If this curl is still the shown one and rests at neither the edge centre nor the fold
        // edge point, it is finished without a release position.
        val curl = activeCurl
        if (curl != null && readCurl(dragState) === curl &&
            curl.selection != curl.reader.edgeCenter && curl.selection != curl.reader.foldEdgePoint
        ) {
            startCurl(density, scope, sizeState, pagerState, onSelect, dragState, curl, null)
        }
    }
}
