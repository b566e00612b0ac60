/*
 * Shows a book's pages as a lazily built column or row, each page sized from one shared scale, and
 * turns key presses into scrolling and zooming of that same list. ScrolledPages and
 * handleScrolledKey share listState and scale, so a key that writes scale.value resizes every page
 * on the next composition. Each item gathers its aspect ratio, its image and, once zoomed past
 * 1.01, a zoomed image through produceState. It hands the bitmap to show, a size modifier and the
 * page's width in pixels to the caller's page lambda.
 */
package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.State
import com.garrelia.core.reader.PageRenderQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * The pages read by scrolling (the Scroll and Scroll Sideways page-turn styles): one under the
 * other, or side by side, each 760 dp across (or the view's height sideways) times [scale]. Ctrl or
 * Cmd and the wheel zoom the list; a double tap on a page without words zooms it to 2.5×, drawn
 * sharper.
 */
@Composable
internal fun ScrolledPages(
    source: PageSource,
    queue: PageRenderQueue,
    count: Int,
    listState: LazyListState,
    scale: MutableState<Float>,
    sideways: Boolean,
    reversed: Boolean,
    hasWords: (Int) -> Boolean,
    around: Color,
    modifier: Modifier,
    page: @Composable (Int, BitmapFrame, Modifier, Float) -> Unit,
) {
    // Turns each page's width from dp to the pixels the page lambda is given.
    val density = LocalDensity.current
    // Sideways, the wheel moves the pages across, unless a zoomed page moves up and down first.
    val wheel = if (!sideways) Modifier else Modifier.pointerInput(listState) {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                // Only the first change of an event is read; an event with no changes is skipped.
                val change = event.changes.firstOrNull() ?: continue
                // Events other than wheel scrolls, and wheel events another handler has already
                // consumed, leave the row alone.
                if (event.type != PointerEventType.Scroll || change.isConsumed) continue
                // The vertical wheel delta moves the row at once, with no animation: a delta of 1
                // moves it 64 px.
                listState.dispatchRawDelta(change.scrollDelta.y * 64f)
                // Marks the event as used, so a later handler does not move anything with it as
                // well.
                change.consume()
            }
        }
    }
    BoxWithConstraints(
        modifier.background(around).pointerInput(source) {
            // The zoom loop is given a setter and a getter of the shared scale, and it restarts
            // when the source changes.
            awaitPointerEventScope { with(ScrollZoomLoop({ scale.value = it }, { scale.value })) { runSuspend() } }
        }.then(wheel),
    ) {
        val viewWidth = maxWidth
        val viewHeight = maxHeight
        val item: @Composable (Int) -> Unit = { index ->
            val aspect by produceState(0.7071f, index) { ScaleProducer(index, source).produceScale(this) }
            val image by produceState<ImageBitmap?>(null, index) { PageImageProducer(queue, index, source, scale).produceImage(this) }
            val zoomedIn = scale.value > 1.01f
            val zoomed by produceState<ImageBitmap?>(null, index, zoomedIn) {
                // Clears the zoomed image left from before, so a page zoomed back to 1 shows its
                // plain image (zoomed ?: image) at once.
                value = null
                if (zoomedIn) ZoomedPageProducer(queue, index, source).produceZoomed(this)
            }
            val size = if (sideways) {
                // Example: in a view 800 dp high at scale 1, a page with the default aspect of
                // 0.7071 is 800 dp high and about 566 dp wide.
                Modifier.height(viewHeight * scale.value).aspectRatio(aspect, matchHeightConstraintsFirst = true)
            } else {
                // Example: at scale 1.25 a page is 950 dp wide, and with the default aspect about
                // 1343 dp high.
                Modifier.width(760.dp * scale.value).aspectRatio(aspect)
            }
            val zoomTap = if (hasWords(index)) Modifier else Modifier.pointerInput(index) { with(TapZoomHandler(scale)) { invoke() } }
            val across = with(density) { if (sideways) (viewHeight * scale.value * aspect).toPx() else (760.dp * scale.value).toPx() }
            page(index, BitmapFrame(zoomed ?: image, null, 1f), size.then(zoomTap), across)
        }
        // The outer vertical scroll lets a page zoomed taller than the view be moved up and down,
        // and the minimum height keeps short pages centred.
        if (sideways) {
            LazyRow(
                Modifier.verticalScroll(rememberScrollState()).heightIn(min = viewHeight).width(viewWidth),
                state = listState,
                reverseLayout = reversed,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { items(count) { item(it) } }
        } else {
            // The outer horizontal scroll lets a page wider than the view (scale times 760 dp) be
            // moved across, and the minimum width keeps narrow pages centred.
            LazyColumn(
                Modifier.horizontalScroll(rememberScrollState()).widthIn(min = viewWidth).height(viewHeight),
                state = listState,
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) { items(count) { item(it) } }
        }
    }
}

/**
 * The keys of the scrolled pages: the arrows move a little, Page Down and Page Up a screen, Space a
 * screen on, Home and End go to the first and last page, + and - zoom and 0 goes back to 760 dp.
 */
internal fun handleScrolledKey(
    event: KeyEvent,
    listState: LazyListState,
    scale: MutableState<Float>,
    scope: CoroutineScope,
    pager: ReaderViewState,
    count: Int,
    paged: State<Boolean>,
): Boolean {
    // A key with Ctrl, Cmd or Alt held, or a key release, is left to other handlers by returning
    // false.
    if (event.type != KeyEventType.KeyDown || event.isCtrlPressed || event.isMetaPressed || event.isAltPressed) return false
    val viewport = listState.layoutInfo.viewportSize
    // One screen is 90% of the viewport's longer side, for a row or a column alike: a 1000 by 700
    // px viewport gives 900 px, so the arrows move 112.5 px.
    val screen = max(viewport.height, viewport.width) * 0.9f
    when (event.key) {
        Key.DirectionDown, Key.DirectionRight -> scope.launch { listState.scrollForward(screen / 8) }
        Key.DirectionUp, Key.DirectionLeft -> scope.launch { listState.scrollBackward(screen / 8) }
        Key.PageDown -> scope.launch { ScrollListBy(listState, screen).runScroll(this) }
        Key.PageUp -> scope.launch { ScrollListByNegated(listState, screen).runScrollNegated(this) }
        Key.Spacebar -> scope.launch { scrollByAction(this, listState, screen.toDouble()) }
        Key.MoveHome -> pager.scrollToPage(count, scope, paged, listState, 0)
        Key.MoveEnd -> pager.scrollToPage(count, scope, paged, listState, count - 1)
        // The factors 1.25 and 0.8 undo each other unless the 0.4 to 3 clamp cuts in: 2.56 grows
        // to 3, then shrinks to 2.4.
        Key.Equals, Key.Plus, Key.NumPadAdd -> scale.value = (scale.value * 1.25f).coerceIn(0.4f, 3f)
        Key.Minus, Key.NumPadSubtract -> scale.value = (scale.value * 0.8f).coerceIn(0.4f, 3f)
        Key.Zero, Key.NumPad0 -> scale.value = 1f
        else -> return false
    }
    // True tells the caller the key was used.
    return true
}
