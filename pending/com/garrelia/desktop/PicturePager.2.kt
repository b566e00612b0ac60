package com.garrelia.desktop

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.unit.IntSize
import com.garrelia.core.markup.PageRect
import com.garrelia.core.panels.PanelNavigator
import com.garrelia.core.reader.CurlDirection
import com.garrelia.core.reader.PageLayoutCache
import com.garrelia.core.reader.PageTurnStyle
import com.garrelia.core.reader.ReadingSettings
import com.garrelia.core.reader.ScrollMath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.max

// Members used here but declared in the other parts of this file:
//   private fun readPackedSize(state: MutableState<IntSize>): IntSize
//   private fun readSettings(state: State<ReadingSettings>): ReadingSettings
//   private fun computePageSize(twoPage: Boolean, viewSize: MutableState<IntSize>, layoutVersion: MutableState<Int>, layoutCache: PageLayoutCache, pageAspectRatios: SnapshotStateMap<Int, Double>, page: Int, marginX: Float = 0f, marginY: Float = 0f): Pair<Float, Float>
//   private fun computeLayoutBounds(twoPage: Boolean, layoutCache: PageLayoutCache, rightToLeft: Boolean, page: Int, pageWidth: Float, pageHeight: Float): FloatRect
//   private fun updateScrollState(vertical: Boolean, viewState: ReaderViewState, twoPage: Boolean, viewSize: MutableState<IntSize>, layoutVersion: MutableState<Int>, layoutCache: PageLayoutCache, pageAspectRatios: SnapshotStateMap<Int, Double>)
//   private fun applyZoom(viewState: ReaderViewState, vertical: Boolean, twoPage: Boolean, viewSize: MutableState<IntSize>, layoutVersion: MutableState<Int>, layoutCache: PageLayoutCache, pageAspectRatios: SnapshotStateMap<Int, Double>, scale: Float, focusX: Float, focusY: Float)
//   private fun fitPageToView(viewState: ReaderViewState, twoPage: Boolean, viewSize: MutableState<IntSize>, layoutVersion: MutableState<Int>, layoutCache: PageLayoutCache, pageAspectRatios: SnapshotStateMap<Int, Double>, animated: Boolean)

// Scrolls the zoomed page so that the given rectangle (in page-relative coordinates) comes into view.
private fun scrollToRevealRect(
    viewState: ReaderViewState,
    scope: CoroutineScope,
    viewSize: MutableState<IntSize>,
    twoPage: Boolean,
    layoutVersion: MutableState<Int>,
    layoutCache: PageLayoutCache,
    pageAspectRatios: SnapshotStateMap<Int, Double>,
    rightToLeft: Boolean,
    vertical: Boolean,
    rect: PageRect,
) {
    // The 1.01 margin treats a zoom just above fit as unzoomed, so rounding noise never triggers a
    // reveal scroll. A NaN zoom also passes, because the test is negated.
    if (viewState.isZoomed || !(viewState.zoom <= 1.01f)) {
        // A zero width means the view has no size yet, and reveals are ignored while a page turn
        // runs. In either case the function does nothing.
        if (readPackedSize(viewSize).width != 0 && viewState.pageTurn == null) {
            val (pageWidth, pageHeight) = computePageSize(
                twoPage, viewSize, layoutVersion, layoutCache, pageAspectRatios, viewState.page,
            )
            val contentWidth = pageWidth * viewState.scale
            val contentHeight = pageHeight * viewState.scale
            val bounds = computeLayoutBounds(twoPage, layoutCache, rightToLeft, viewState.page, pageWidth, pageHeight)
            val scale = viewState.scale.toDouble()
            // The rect is in 0..1 fractions of the page's layout bounds, so it is mapped into
            // those bounds and then scaled. With bounds.x 100, width 400, rect.left 0.25 and scale
            // 2, the left edge is (100 + 100) * 2 = 400.
            val target = PageRect(
                (bounds.x + rect.left * bounds.width) * scale,
                (bounds.y + rect.top * bounds.height) * scale,
                (bounds.x + rect.right * bounds.width) * scale,
                (bounds.y + rect.bottom * bounds.height) * scale,
            )
            // Offsets are stored as the negated scroll position, so scrolling right makes offsetX
            // negative. The frame needs the positive position.
            val frame = ScrollMath.Frame(
                (-viewState.offsetX).toDouble(),
                (-viewState.offsetY).toDouble(),
                readPackedSize(viewSize).width,
                readPackedSize(viewSize).height,
                contentWidth,
                contentHeight,
            )
            val (targetX, targetY) = ScrollMath.centerOn(target, frame)
            // The rect is already visible, so there is no animation and the offsets stay
            // unchanged.
            if (!ScrollMath.needsScroll(frame, targetX to targetY)) {
                return
            }
            // Start values are captured before launching, so the animation interpolates from where
            // the view was when the reveal was requested.
            val startX = viewState.offsetX
            val startY = viewState.offsetY
            scope.launch {
                animate(0f, 1f, animationSpec = tween(300)) { progress, _ ->
                    viewState.offsetX = startX + (-targetX.toFloat() - startX) * progress
                    viewState.offsetY = startY + (-targetY.toFloat() - startY) * progress
                    // Scroll state is refreshed on every frame so it follows the animated offsets.
                    updateScrollState(
                        vertical, viewState, twoPage, viewSize, layoutVersion, layoutCache, pageAspectRatios,
                    )
                }
            }
            return
        }
    }
}

private fun onRevealRect(
    viewState: ReaderViewState,
    scope: CoroutineScope,
    viewSize: MutableState<IntSize>,
    twoPage: Boolean,
    layoutVersion: MutableState<Int>,
    layoutCache: PageLayoutCache,
    pageAspectRatios: SnapshotStateMap<Int, Double>,
    rightToLeft: Boolean,
    vertical: Boolean,
    rect: PageRect,
) {
    scrollToRevealRect(
        viewState, scope, viewSize, twoPage, layoutVersion, layoutCache, pageAspectRatios, rightToLeft, vertical, rect,
    )
}

private fun captureScrollAnchor(
    viewState: ReaderViewState,
    twoPage: Boolean,
    viewSize: MutableState<IntSize>,
    layoutVersion: MutableState<Int>,
    layoutCache: PageLayoutCache,
    pageAspectRatios: SnapshotStateMap<Int, Double>,
): ScrollMath.Anchor {
    // Only the width is needed, because the anchor is taken horizontally against the view width.
    val pageWidth = computePageSize(
        twoPage, viewSize, layoutVersion, layoutCache, pageAspectRatios, viewState.page,
    ).first
    return ScrollMath.anchorOf(
        viewState.scale.toDouble(),
        viewState.zoom.toDouble(),
        (-viewState.offsetX).toDouble(),
        (pageWidth * viewState.scale).toDouble(),
        readPackedSize(viewSize).width,
    )
}

// Zooms and pans the view onto the current panel, optionally animated.
private fun focusCurrentPanel(
    viewState: ReaderViewState,
    scope: CoroutineScope,
    viewSize: MutableState<IntSize>,
    twoPage: Boolean,
    layoutVersion: MutableState<Int>,
    layoutCache: PageLayoutCache,
    pageAspectRatios: SnapshotStateMap<Int, Double>,
    animated: Boolean,
) {
    // The view has no size yet, so fitting a panel is impossible.
    if (readPackedSize(viewSize).width == 0) {
        return
    }
    val (pageWidth, pageHeight) = computePageSize(
        twoPage, viewSize, layoutVersion, layoutCache, pageAspectRatios, viewState.page,
    )
    val panel = viewState.panels.currentPanel
    val (fitScale, fitX, fitY) = PanelNavigator.fit(
        panel,
        pageWidth,
        pageHeight,
        readPackedSize(viewSize).width,
        readPackedSize(viewSize).height,
    )
    val target = Triple(fitScale.toFloat(), fitX.toFloat(), fitY.toFloat())
    if (!animated) {
        viewState.scale = target.first
        viewState.offsetX = target.second
        viewState.offsetY = target.third
        return
    }
    // The start values are captured before launching, so the tween runs from the state at call
    // time.
    val start = Triple(viewState.scale, viewState.offsetX, viewState.offsetY)
    scope.launch {
        animate(0f, 1f, animationSpec = tween(350, easing = FastOutSlowInEasing)) { progress, _ ->
            viewState.scale = start.first + (target.first - start.first) * progress
            viewState.offsetX = start.second + (target.second - start.second) * progress
            viewState.offsetY = start.third + (target.third - start.third) * progress
        }
    }
}

private fun readPendingJump(
    state: MutableState<Triple<Int, Float, NavigationSource>>,
): Triple<Int, Float, NavigationSource> = state.value

private fun writePendingJump(
    state: MutableState<Triple<Int, Float, NavigationSource>>,
    value: Triple<Int, Float, NavigationSource>,
) {
    state.value = value
}

// Moves by the given number of pages (or panels in panel mode); returns whether anything changed.
private fun turnPage(
    panelMode: Boolean,
    viewState: ReaderViewState,
    pageCount: Int,
    twoPage: Boolean,
    scope: CoroutineScope,
    viewSize: MutableState<IntSize>,
    layoutVersion: MutableState<Int>,
    layoutCache: PageLayoutCache,
    pageAspectRatios: SnapshotStateMap<Int, Double>,
    settingsState: State<ReadingSettings>,
    currentLayer: GraphicsLayer,
    nextLayer: GraphicsLayer,
    delta: Int,
): Boolean {
    if (panelMode) {
        val pageStep = viewState.panels.step(delta)
        // A zero page step means the panel move stayed on the current page.
        if (pageStep == 0) {
            // Still inside the current page: move to the next panel.
            viewState.panelFocusCount = viewState.panelFocusCount + 1
            focusCurrentPanel(viewState, scope, viewSize, twoPage, layoutVersion, layoutCache, pageAspectRatios, true)
            return true
        }
        // Without max, pageCount 0 would give coerceIn(0, -1), which throws. With it, the range
        // collapses to page 0.
        val page = (viewState.page + pageStep).coerceIn(0, max(pageCount - 1, 0))
        // The clamp left the page unchanged at the first or last page. Panel stepping is cancelled
        // and no change is reported.
        if (page == viewState.page) {
            viewState.panels.cancel()
            return false
        }
        viewState.page = page
        return true
    }
    val target = viewState.page + delta
    // Targets outside the book, or requests made while a turn animation is active, are ignored and
    // return false.
    if (target in 0 until pageCount && viewState.pageTurn == null) {
        val settings = readSettings(settingsState)
        // Non-paged turn styles switch page immediately without animation.
        if (!settings.pageTurn.isPaged()) {
            viewState.page = target
            return true
        }
        // A zoomed two-page spread keeps its position. The anchor is captured before the page
        // changes, and no turn animation is played.
        if (twoPage && viewState.isZoomed) {
            viewState.pendingAnchor = viewState.captureAnchor()
            viewState.page = target
            return true
        }
        val from = viewState.page
        val forward = delta > 0
        // Curl uses the spread-aware animation only in two-page mode. Every other case uses the
        // per-style direction.
        val turn = if (twoPage && settings.pageTurn == PageTurnStyle.pageCurl) {
            PageTurnAnimation(
                from, target, CurlDirection.of(forward, settings.pageTurnReversed),
                settings.pageTurn, true, settings.pageTurnOptions,
            )
        } else {
            PageTurnAnimation(
                from, target, PageTurnDirections.forStyle(settings.pageTurn, forward, settings.pageTurnReversed),
                settings.pageTurn, false, settings.pageTurnOptions,
            )
        }
        // Math.round(229.5) rounds half up to 230.
        turn.startAlpha = Math.round(229.5).toInt()
        turn.reversed = settings.pageTurnReversed
        // Scale resets to the zoom level before the turn starts.
        viewState.scale = viewState.zoom
        // A non-null pageTurn blocks further turns and reveal scrolls until it is cleared.
        viewState.pageTurn = turn
        viewState.page = target
        scope.launch {
            playPageTurn(turn, forward, viewState, currentLayer, nextLayer)
        }
        return true
    }
    return false
}

// Zooms by a factor around the centre of the view.
private fun zoomAtCenter(
    viewState: ReaderViewState,
    viewSize: MutableState<IntSize>,
    vertical: Boolean,
    twoPage: Boolean,
    layoutVersion: MutableState<Int>,
    layoutCache: PageLayoutCache,
    pageAspectRatios: SnapshotStateMap<Int, Double>,
    factor: Float,
) {
    // The factor is relative to the current scale, so 1.5 * 1.25 gives 1.875.
    val scale = viewState.scale * factor
    applyZoom(
        viewState, vertical, twoPage, viewSize, layoutVersion, layoutCache, pageAspectRatios, scale,
        readPackedSize(viewSize).width / 2.0f, readPackedSize(viewSize).height / 2.0f,
    )
}

private fun onFitPage(
    viewState: ReaderViewState,
    twoPage: Boolean,
    viewSize: MutableState<IntSize>,
    layoutVersion: MutableState<Int>,
    layoutCache: PageLayoutCache,
    pageAspectRatios: SnapshotStateMap<Int, Double>,
    animated: Boolean,
) {
    fitPageToView(viewState, twoPage, viewSize, layoutVersion, layoutCache, pageAspectRatios, animated)
}
