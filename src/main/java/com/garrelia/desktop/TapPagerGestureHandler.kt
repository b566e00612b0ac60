package com.garrelia.desktop

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import com.garrelia.core.epub.Book
import com.garrelia.core.reader.PagePeel
import com.garrelia.core.reader.PageTurnStyle
import com.garrelia.core.reader.ReadingSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.WeakHashMap
import kotlin.math.abs

internal class TapPagerGestureHandler(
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
        val tappedSidePageCount = if (currentLayout.two) 2 else 1
        // Presses inside a page's content area are left to the page itself.
        val startedInSidePage = (0 until tappedSidePageCount).any { screenSlot ->
            down.position.x in (screenSlot * currentLayout.pageWidth + currentLayout.left).toFloat()..
                ((screenSlot + 1) * currentLayout.pageWidth - currentLayout.right).toFloat() &&
                down.position.y in currentLayout.top.toFloat()..(currentLayout.height - currentLayout.bottom).toFloat()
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
                swipeDirection = PagePeel.sign(totalDy.toDouble())
                val deltaTime = change.uptimeMillis - down.uptimeMillis
                // A slow drag, or a direction that cannot curl, ends the gesture without consuming
                // anything.
                if (!PagePeel.isFlick(totalDx.toDouble(), totalDy.toDouble(), deltaTime) ||
                    !canCurl(book, settings, spreadState, dragState, pagerState, chapters, items, swipeDirection)
                ) {
                    break
                }
                val document = pagerState.document ?: break
                val spread = findSpread(pagerState, book, chapters, items, swipeDirection) ?: break
                val pageSize = sizeState.value
                val reader = PagePeel(
                    left = 0.0,
                    top = 0.0,
                    width = pageSize.width.toDouble(),
                    height = pageSize.height.toDouble(),
                    edge = if (swipeDirection > 0) PagePeel.Edge.top else PagePeel.Edge.bottom,
                )
                val dragPage = ReaderPageState(
                    reader = reader,
                    pageIndex = swipeDirection,
                    startHandle = SpreadRef(pages = document, page = pagerState.pageIndex),
                    endHandle = spread,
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
                    curl.selection = curl.reader.fingerEdgePoint(dx = 0.0, dy = totalDy.toDouble())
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
            curl.selection != curl.reader.edgeCenter && curl.selection != curl.reader.completeEdgePoint
        ) {
            startCurl(density, scope, sizeState, pagerState, onSelect, dragState, curl, null)
        }
    }
}

/** How long a released curl takes to fall back or to finish the turn. */
private const val CURL_SETTLE_MILLIS = 300.0

/** The settling of each curl released, so that a curl settles once. */
private val settling = WeakHashMap<ReaderPageState, Job>()

private fun readCurl(dragState: MutableState<ReaderPageState?>): ReaderPageState? = dragState.value

private fun writeCurl(dragState: MutableState<ReaderPageState?>, curl: ReaderPageState?) {
    dragState.value = curl
}

/**
 * The spread a curl in [direction] turns to. A swipe up (negative) goes on as the text scrolls
 * up, to the next spread; a swipe down goes back. Past the chapter shown it is the first or last
 * spread of the neighbouring chapter once that is laid out; null at either end of the book.
 */
private fun findSpread(
    pagerState: ReaderPagerState,
    book: Book,
    chapters: SnapshotStateMap<Int, ChapterRef>,
    items: State<List<Any>>,
    direction: Int,
): SpreadRef? {
    val document = pagerState.document ?: return null
    val step = -direction
    val next = pagerState.pageIndex + step * pagerState.pageSize
    if (next in 0 until document.pageCount) return SpreadRef(document, next)
    val neighbour = chapters[document.chapter + step]?.takeIf { it.chapter in book.spine.indices } ?: return null
    if (neighbour.pageCount == 0) return null
    return SpreadRef(neighbour, if (step > 0) 0 else pagerState.alignToPage(neighbour.pageCount - 1))
}

/**
 * Whether a curl may start: pages turn by curling, no page turn is running (the peel's rule) and
 * there is a spread to turn to.
 */
private fun canCurl(
    book: Book,
    settings: State<ReadingSettings>,
    spreadState: MutableState<PageRenderState<SpreadRef>>,
    dragState: MutableState<ReaderPageState?>,
    pagerState: ReaderPagerState,
    chapters: SnapshotStateMap<Int, ChapterRef>,
    items: State<List<Any>>,
    direction: Int,
): Boolean =
    settings.value.pageTurn == PageTurnStyle.pageCurl &&
        PagePeel.allowsPeel(spreadState.value.isAnimating, readCurl(dragState) != null) &&
        findSpread(pagerState, book, chapters, items, direction) != null

/**
 * Settles [curl]. Released at [releaseY] past the fold (the finger within 48 dp of the far edge,
 * at [density] pixels a dp), the page turns: the fold runs to its end, the spread turned to is
 * shown and passed to [onSelect]. Otherwise, or when the view changed size meanwhile, the fold
 * falls back to the edge.
 * The curl is cleared at the end unless another one replaced it; a curl already settling is left so.
 */
private fun startCurl(
    density: Float,
    scope: CoroutineScope,
    sizeState: MutableState<IntSize>,
    pagerState: ReaderPagerState,
    onSelect: (Int) -> Unit,
    dragState: MutableState<ReaderPageState?>,
    curl: ReaderPageState,
    releaseY: Float?,
) {
    if (settling[curl]?.isActive == true) return
    val peel = curl.reader
    val sameSize = sizeState.value == IntSize(peel.width.toInt(), peel.height.toInt())
    val reach = 48.0 * density
    val turns = sameSize && releaseY != null &&
        peel.isPastFold(PagePeel.Point(peel.edgeCenter.x, releaseY.toDouble()), curl.selection, reach)
    val from = curl.selection
    val to = if (turns) peel.completeEdgePoint else peel.edgeCenter
    settling[curl] = scope.launch {
        val start = withFrameNanos { it }
        var t = 0.0
        while (t < 1.0) {
            t = withFrameNanos { (it - start) / 1_000_000.0 / CURL_SETTLE_MILLIS }.coerceAtMost(1.0)
            val e = PagePeel.easeOutCubic(t)
            curl.selection = PagePeel.Point(from.x + (to.x - from.x) * e, from.y + (to.y - from.y) * e)
        }
        if (turns) {
            val target = curl.endHandle
            if (target.pages !== pagerState.document) pagerState.onDocumentChanged(target.pages)
            pagerState.pageIndex = target.page
            onSelect(pagerState.pageIndex)
        }
        if (readCurl(dragState) === curl) writeCurl(dragState, null)
    }
}
