/*
 * Displays picture pages one at a time or as two-page spreads, with zoom, pan, panel-by-panel
 * reading and animated page turns. Effects keyed on the current page learn the page's shape and
 * queue renders of it and its neighbours through the shared PageRenderQueue. Rendered bitmaps go
 * into a snapshot map that drives recomposition. The view transform (scale and offsets) lives in
 * ReaderViewState, and the top-level helpers change it from effects, gestures and the pager's
 * request callbacks. The view size, aspect map, version counter and layout cache travel together
 * through every helper. While a paged turn runs, pager.pageSlot is set, and the two pages are
 * recorded into graphics layers that a Canvas composites.
 */
package com.garrelia.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.garrelia.core.panels.Panel
import com.garrelia.core.panels.PanelDetector
import com.garrelia.core.reader.SpreadDetector
import com.garrelia.core.reader.ReadingSettings
import com.garrelia.core.reader.PageRenderQueue
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import com.garrelia.core.markup.PageRect
import com.garrelia.core.panels.PanelNavigator
import com.garrelia.core.reader.PageLayoutCache
import com.garrelia.core.reader.PageTurnStyle
import com.garrelia.core.reader.ScrollMath
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import com.garrelia.core.reader.PictureFrame
import com.garrelia.core.reader.PictureLayout
import com.garrelia.core.reader.ReaderSelection
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.reader.ImageColorSampler
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode

/**
 * Shows picture pages one at a time, or as spreads, with zoom and panning.
 *
 * The current page and its neighbours are rendered at a size that fits the
 * view. When the page is zoomed past that resolution, only the part in view is
 * rendered again as a sharper tile.
 */
@Composable
fun PicturePager(
    doc: PageSource,
    queue: PageRenderQueue,
    count: Int,
    pager: ReaderViewState,
    settings: ReadingSettings,
    around: Color,
    hasWords: (Int) -> Boolean,
    modifier: Modifier = Modifier,
    spreads: Boolean = false,
    panelByPanel: Boolean = false,
    page: @Composable (Int, BitmapFrame, Modifier, Float) -> Unit,
) {
    // Pixel sizes are divided by this to get dp values for size modifiers.
    val density = LocalDensity.current.density
    // The view size in pixels, written by onSizeChanged. A width of 0 means the view is not
    // measured yet, and every effect and the drawing code returns early until it is.
    val sizeState = remember { mutableStateOf(IntSize.Zero) }
    val scope = rememberCoroutineScope()
    // Width/height ratio per page, filled in as soon as the page size is known.
    val aspects = remember(doc) { mutableStateMapOf<Int, Double>() }
    // Average colour of each rendered page.
    val colours = remember(doc) { HashMap<Int, Int>() }
    // Based on the larger view side, so one render size suits both orientations. It is also a key
    // of the bitmap map below, so any change to it starts that map empty and forces every page to
    // render again.
    val renderSize = PictureLayout.clampSize(max(sizeState.value.width, sizeState.value.height))
    // Page index to rendered bitmap. Only pages near the current one are kept, and the map is
    // replaced when doc, renderSize or spreads change.
    val bitmaps = remember(doc, renderSize, spreads) { mutableStateMapOf<Int, ImageBitmap>() }
    // The rememberUpdatedState holders let long-lived pointer handlers, whose pointerInput keys do
    // not change, read the latest settings, size and modes without restarting.
    val currentSettings = rememberUpdatedState(settings)
    val currentSize = rememberUpdatedState(sizeState.value)
    val currentPanelByPanel = rememberUpdatedState(panelByPanel)
    val currentSpreads = rememberUpdatedState(spreads)
    // Passed to panel detection and to the spread layout bounds, so both follow the reversed
    // page-turn setting.
    val rightToLeft = settings.pageTurnReversed
    // Render jobs store their spread analysis into this cache from inside the queued block. Every
    // read and write of it in this file is wrapped in synchronized(spreadIndex).
    val spreadIndex = remember(doc, spreads) { PageLayoutCache(count) }
    // A counter handed to BitmapCacheStore and read inside getPageFrame and renderPagerItem, so
    // that those reads subscribe to it. The fit effect uses it as a key only in spread mode.
    val versionState = remember(doc) { mutableStateOf(0) }

    // Learn the shape of the current page and its neighbours, then render
    // whatever of them is not rendered or queued yet.
    LaunchedEffect(doc, pager.page, renderSize, sizeState.value.width == 0, spreads) {
        // The key `sizeState.value.width == 0` flips once the view is measured, which restarts
        // this effect past this guard.
        if (sizeState.value.width == 0) return@LaunchedEffect
        val current = pager.page
        // Sizes are fetched for the current page first, then the next page, then the previous one.
        // Each fetch is awaited in turn through the queue under the "size" key.
        for (index in listOf(current, current + 1, current - 1)) {
            if (index in 0 until count && aspects[index] == null) {
                // A failing getPageSize becomes null, so the aspect simply stays unknown and
                // readScale falls back to its estimate.
                val pageSize = queue.await("size") { runCatching { doc.getPageSize(index) }.getOrNull() }
                if (pageSize != null) {
                    val (width, height) = pageSize
                    // Zero or negative sizes are skipped, so a ratio is never stored from a
                    // division by zero.
                    if (width > 0.0 && height > 0.0) {
                        aspects[index] = width / height
                    }
                }
            }
        }
        // Drops queued page renders that are far from the new page. For example, with current 5
        // only the Int keys 4 to 7 survive. Non-Int keys such as "size", "panels" and "tile" are
        // always kept.
        queue.jobs.retain { job ->
            val key = job.key
            key !is Int || key in current - 1..current + 2
        }
        // The kept bitmap window is wider than the render window. With current 5 it keeps 3 to 7,
        // or 3 to 8 in spreads, so a page just turned away from can still be shown on a turn back.
        bitmaps.keys
            .filter { it !in current - 2..current + (if (spreads) 3 else 2) }
            .forEach { bitmaps.remove(it) }
        if (spreads) {
            synchronized(spreadIndex) { spreadIndex.getNeighbors(current) }
        }
        // Spreads reach one page further ahead (current + 2). In both orders the current page is
        // the last one passed to enqueue.
        val order = if (spreads) {
            listOf(current + 2, current - 1, current + 1, current)
        } else {
            listOf(current - 1, current + 1, current)
        }
        for (index in order) {
            // Skips pages already rendered or already queued, so re-running the effect never
            // queues the same page twice.
            if (index in 0 until count && bitmaps[index] == null && !queue.jobs.contains(index)) {
                // Falls back to an interpolated or fixed ratio when this page's size is still
                // unknown.
                val aspect = aspects.readScale(index)
                // Landscape pages get the full size, portrait pages are narrowed.
                val target = if (aspect >= 1.0) renderSize else (renderSize * aspect).toInt()
                // Example: with renderSize 1600, a page of aspect 0.75 is rendered at target 1200,
                // while one of aspect 1.5 keeps 1600.
                queue.enqueue(index, block = {
                    runCatching { doc.renderPageScaled(index, target) }.getOrNull()?.also { image ->
                        if (spreads) {
                            // In spread mode each rendered page is also analysed. The cached
                            // aspect serves as a hint, and pixels are supplied lazily at
                            // SpreadDetector's reduced size.
                            val hint = synchronized(spreadIndex) { spreadIndex.getAspectRatio(index) }
                            val analysis = SpreadDetector.analyzePage(image.width, image.height, {
                                val (width, height) = SpreadDetector.scaledSize(image.width, image.height)
                                image.toArgbPixels(width, height)?.let { Triple(it, width, height) }
                            }, hint)
                            synchronized(spreadIndex) {
                                // max(height, 1) keeps the stored ratio finite for an image of
                                // zero height.
                                spreadIndex.store(index, image.width.toDouble() / max(image.height, 1), analysis)
                            }
                        }
                    }
                }) { result ->
                    val image = result as? ImageBitmap
                    // Runs when the job completes. Any result that is not an ImageBitmap,
                    // including a failed render, is dropped without being stored.
                    if (image != null) {
                        // A failure while sampling the bitmap leaves the colour null instead of
                        // dropping the image.
                        val colour = runCatching { bitmapHash(image) }.getOrNull()
                        // The store is launched on the composition's coroutine scope rather than
                        // done in the callback itself.
                        scope.launch {
                            BitmapCacheStore(bitmaps, index, image, colour, colours, spreads, versionState).invoke(this)
                        }
                    }
                }
            }
        }
    }

    // Registered again on every recomposition, so the callback always sees the current spreads,
    // panel mode and direction.
    pager.onMarkupSelected { rect ->
        scrollToRevealRect(pager, scope, sizeState, spreads, versionState, spreadIndex, aspects, rightToLeft, panelByPanel, rect)
    }
    // The anchor records only the horizontal position and zoom. applyResetSelection later restores
    // it with the vertical scroll reset to the top.
    pager.selectionProvider = { captureScrollAnchor(pager, spreads, sizeState, versionState, spreadIndex, aspects) }

    // Fit the page to the view, then apply any jump that waited for the page's shape.
    LaunchedEffect(
        pager.page,
        sizeState.value,
        aspects[pager.page],
        if (spreads) versionState.value else 0,
    ) {
        // Nothing can be fitted until the view has a size.
        if (sizeState.value.width == 0) return@LaunchedEffect
        // The page is fitted first, so a pending selection or markup reveal applied below
        // overrides the plain fit.
        fitCurrentPage(pager, spreads, sizeState, versionState, spreadIndex, aspects, panelByPanel)
        val target = pager.selection
        // A pending selection waits until this page's aspect is known. The effect is keyed on
        // aspects[pager.page], so it runs again once the size arrives.
        if (target != null && aspects[pager.page] != null) {
            // Cleared before it is applied, so the jump happens only once.
            pager.selection = null
            (target as? ReaderSelection.PageLayout)?.let { applyResetSelection(pager, panelByPanel, spreads, sizeState, versionState, spreadIndex, aspects, it) }
            pager.markupRect?.let { rect ->
                scrollToRevealRect(pager, scope, sizeState, spreads, versionState, spreadIndex, aspects, rightToLeft, panelByPanel, rect)
            }
            // Cleared unconditionally once the pending selection has been handled.
            pager.markupRect = null
        }
    }

    // Find the panels of the current page when reading panel by panel.
    LaunchedEffect(doc, pager.page, panelByPanel, rightToLeft, sizeState.value, aspects[pager.page]) {
        // Panel detection runs only in panel mode and on a measured view.
        if (!panelByPanel || sizeState.value.width == 0) return@LaunchedEffect
        val current = pager.page
        // Panels are cached per page and reading direction. On a cache miss the page is rendered
        // at 1200 pixels, downscaled and searched for panels.
        val panels = pager.panelNavigator.getCached(current, rightToLeft)
            ?: queue.await("panels") {
                runCatching {
                    doc.renderPageScaled(current, 1200)?.let { image ->
                        val (width, height) = PanelDetector.downscaleSize(image.width, image.height)
                        image.toArgbPixels(width, height)?.let { PanelDetector.detectPanels(it, width, height, rightToLeft) }
                    }
                }.getOrNull()
            }
            ?: listOf(Panel.full)
        // The page may have changed during the await. A stale result is then neither cached nor
        // focused.
        if (pager.page != current) return@LaunchedEffect
        pager.panelNavigator.cachePanels(current, rightToLeft, panels)
        // Bumping refreshKey makes describePanel, which reads it, recompose with the new panel
        // count.
        pager.refreshKey++
        focusCurrentPanel(pager, scope, sizeState, spreads, versionState, spreadIndex, aspects, false)
    }

    // Leaving panel mode refits the whole page, since the panel zoom would otherwise stay in
    // place.
    LaunchedEffect(panelByPanel) {
        if (!panelByPanel && sizeState.value.width > 0) {
            fitCurrentPage(pager, spreads, sizeState, versionState, spreadIndex, aspects, panelByPanel)
        }
    }

    // Sharper rendering of the zoomed-in part of the current page: page, zoom and tile.
    val tileState = remember(doc) { mutableStateOf<Triple<Int, Float, PageTile>?>(null) }
    // The offsets are keys, so every pan cancels the running effect. Together with the delay
    // below, this means a tile is rendered only after the view has been still for 150 ms.
    LaunchedEffect(doc, pager.page, pager.zoom, pager.offsetX, pager.offsetY, sizeState.value, bitmaps[pager.page]) {
        val current = pager.page
        val zoom = pager.zoom
        // A tile from another page or zoom level is discarded immediately. A pan alone keeps the
        // old tile until a new one arrives.
        tileState.value?.let { (tilePage, tileZoom) ->
            if (tilePage != current || tileZoom != zoom) {
                tileState.value = null
            }
        }
        // A tile is only worth making once the base bitmap exists. The bitmap is also a key, so
        // this effect runs again when it arrives.
        val bitmap = bitmaps[current] ?: return@LaunchedEffect
        // Spreads never get tiles.
        if (spreads) return@LaunchedEffect
        val (baseWidth, baseHeight) = getPageSize(spreads, sizeState, versionState, spreadIndex, aspects, current)
        val fullWidth = baseWidth * zoom
        val fullHeight = baseHeight * zoom
        // If the document cannot zoom, the width is capped at the page's own width. A failed size
        // lookup keeps the uncapped width.
        val cappedWidth = if (doc.supportsZoom) {
            fullWidth
        } else {
            min(fullWidth, runCatching { doc.getPageSize(current).first.toFloat() }.getOrDefault(fullWidth))
        }
        // The rendered page is still sharp enough.
        if (cappedWidth <= bitmap.width * 1.15f) return@LaunchedEffect
        delay(150L)
        // Returns the visible part of the page as fractions of its size, or null when no part of
        // the page is in view.
        val region = PictureLayout.intersectRect(
            PictureFrame(0f, 0f, baseWidth, baseHeight),
            zoom,
            pager.offsetX,
            pager.offsetY,
            sizeState.value.width.toFloat(),
            sizeState.value.height.toFloat(),
        ) ?: return@LaunchedEffect
        // Rounding outward with floor and ceil makes the whole-pixel slice cover the visible
        // region entirely.
        val left = floor(region.left * fullWidth).toInt()
        val top = floor(region.top * fullHeight).toInt()
        val right = ceil(region.right * fullWidth).toInt()
        val bottom = ceil(region.bottom * fullHeight).toInt()
        // Only one tile request is kept in the queue; any older one still waiting is removed
        // first.
        queue.jobs.retain { job -> job.key != "tile" }
        val tile = queue.await("tile") {
            runCatching {
                // The slice is cut from the page as if rendered at the full zoomed size, so the
                // tile's pixels match the screen one to one.
                doc.renderSlice(current, fullWidth.toInt(), fullHeight.toInt(), left, top, right, bottom)
            }.getOrNull()
        } ?: return@LaunchedEffect
        // The tile is kept only if the page and zoom are still the ones it was rendered for.
        if (pager.page == current && pager.zoom == zoom) {
            tileState.value = Triple(current, zoom, tile)
        }
    }

    // The outgoing page, the incoming page and an extra layer are all handed to drawPageTurn
    // during a transition.
    val fromLayer = rememberGraphicsLayer()
    val toLayer = rememberGraphicsLayer()
    val overlayLayer = rememberGraphicsLayer()

    // Page requests from outside the view all go through turnPage, which handles panel steps,
    // plain page changes and animated turns.
    pager.onPageRequest { index ->
        turnPage(
            panelByPanel, pager, count, spreads, scope, sizeState, versionState, spreadIndex, aspects,
            currentSettings, fromLayer, toLayer, index,
        )
    }
    pager.onZoomRequest { zoom -> zoomAtCenter(pager, sizeState, panelByPanel, spreads, versionState, spreadIndex, aspects, zoom) }
    pager.onAction { fitCurrentPage(pager, spreads, sizeState, versionState, spreadIndex, aspects, panelByPanel) }

    // Wraps the caller's page content so spread pages are clipped, coloured and placed at their
    // layout bounds. Unlike page, it takes the available height as well.
    val spreadPage: @Composable (Int, BitmapFrame, Modifier, Float, Float) -> Unit = { index, item, itemModifier, width, height ->
        renderPagerItem(colours, versionState, spreads, spreadIndex, rightToLeft, page, density, index, item, itemModifier, width, height)
    }

    // Clipping keeps zoomed content inside the view. onSizeChanged feeds sizeState, which all
    // sizing and fitting depends on.
    val viewModifier = modifier
        .fillMaxSize()
        .clipToBounds()
        .background(around)
        .onSizeChanged { sizeState.value = it }
        .pointerInput(Unit) {
            // Keyed on Unit, so this handler starts once. The Ref holders it receives are
            // therefore created once for the view's lifetime.
            awaitPointerEventScope {
                with(ScrollGestureHandler(
                    pager, density, Ref.LongRef(), Ref.FloatRef(), Ref.BooleanRef(), currentPanelByPanel, panelByPanel, spreads, sizeState, versionState,
                    spreadIndex, aspects, currentSettings,
                )) { invoke() }
            }
        }
        .pointerInput(settings.pageTurnReversed) {
            // Restarted when page turns are reversed. Each gesture gets a fresh EdgeTapPageTurner
            // that reads the current values through the updated-state holders.
            awaitEachGesture {
                with(EdgeTapPageTurner(pager, currentPanelByPanel, currentSpreads, currentSize, currentSettings)) { invoke() }
            }
        }
    // Double-tap zoom and drag panning are attached only for pages without words outside panel
    // mode. Both handlers restart when the page changes.
    val touchModifier = if (!hasWords(pager.page) && !panelByPanel) {
        Modifier
            .pointerInput(pager.page) {
                // Passes the tap position as the zoom focus, so the point under the finger stays
                // in place.
                detectTapGestures(onDoubleTap = { offset ->
                    toggleZoom(
                        pager, panelByPanel, spreads, sizeState, versionState, spreadIndex, aspects,
                        offset.x, offset.y,
                    )
                })
            }
            .pointerInput(pager.page) {
                // A drag pans only when panning is allowed or the view is zoomed past 1.01. The
                // change is then consumed, and the new offsets are clamped or centred by
                // centerCurrentPage.
                detectDragGestures { change, dragAmount ->
                    if (pager.canPan || pager.displayZoom > 1.01f) {
                        change.consume()
                        pager.offsetX += dragAmount.x
                        pager.offsetY += dragAmount.y
                        centerCurrentPage(panelByPanel, pager, spreads, sizeState, versionState, spreadIndex, aspects)
                    }
                }
            }
    } else {
        Modifier
    }

    Box(viewModifier.then(touchModifier)) {
        // Nothing is drawn before the view is measured, since every size below is derived from it.
        if (sizeState.value.width != 0) {
            // Non-null only while an animated page turn is running.
            val transition = pager.pageSlot
            // Static page: the base bitmap, plus the sharp tile only if it belongs to this page.
            if (transition == null) {
                val current = pager.page
                val (width, height) = getPageSize(spreads, sizeState, versionState, spreadIndex, aspects, current)
                val bitmap = bitmaps[current]
                val tile = tileState.value?.takeIf { it.first == current }?.third
                // With no tile the zoom is 1, matching the unscaled bitmap.
                val tileZoom = tileState.value?.second ?: 1f
                val item = BitmapFrame(bitmap, tile, tileZoom)
                // graphicsLayer applies the pan and zoom, and the size converts the fitted pixel
                // size to dp.
                val pageModifier = Modifier
                    .graphicsLayer { applyViewTransform(pager) }
                    .size((width / density).dp, (height / density).dp)
                    .then(
                        if (panelByPanel) {
                            // In panel mode the page reports its page and panel position for
                            // accessibility.
                            Modifier.semantics { describePanel(pager, current) }
                        } else {
                            Modifier
                        }
                    )
                if (spreads) {
                    spreadPage(current, item, pageModifier, width, height)
                } else {
                    page(current, item, pageModifier, width)
                }
            } else if (transition.isInteractive) {
                // Interactive turn: both pages are placed in the frame of the outgoing page.
                val frame = getPageFrame(sizeState, versionState, spreadIndex, transition.first)
                Box(
                    Modifier
                        .offset { IntOffset(frame.left.roundToInt(), frame.top.roundToInt()) }
                        .size((frame.width / density).dp, (frame.height / density).dp)
                ) {
                    // drawLayerContent records each page into its layer instead of drawing it, so
                    // the pages appear only through the Canvas composite below.
                    for ((index, layer) in listOf(transition.first to fromLayer, transition.second to toLayer)) {
                        spreadPage(
                            index,
                            BitmapFrame(bitmaps[index], null, 1f),
                            Modifier.fillMaxSize().drawLayerContent(layer),
                            frame.width,
                            frame.height,
                        )
                    }
                    // Drawn last, on top of both recorded pages.
                    Canvas(Modifier.fillMaxSize()) {
                        drawTransition(transition, fromLayer, toLayer, overlayLayer)
                    }
                }
            } else {
                // Non-interactive turn: a page curl uses a frame fitted to the page's aspect when
                // PictureLayout accepts that aspect for this view. Any other case uses the whole
                // view.
                val aspect = aspects.readScale(transition.first)
                val frame = if (
                    transition.isPageCurl &&
                    PictureLayout.isAspectWithinRange(aspect, count, sizeState.value.width.toFloat(), sizeState.value.height.toFloat())
                ) {
                    PictureLayout.layoutFrame(aspect, sizeState.value.width.toFloat(), sizeState.value.height.toFloat())
                } else {
                    PictureFrame(0f, 0f, sizeState.value.width.toFloat(), sizeState.value.height.toFloat())
                }
                // The back colour comes from the lower of the two page indices. A missing colour
                // becomes Color(-1), whose ARGB bits are all set, so it is opaque white.
                val first = if (transition.second > transition.first) transition.first else transition.second
                val backColor = Color(ImageColorSampler.nearestValue(first, colours) ?: -1)
                Box(
                    Modifier
                        .offset { IntOffset(frame.left.roundToInt(), frame.top.roundToInt()) }
                        .size((frame.width / density).dp, (frame.height / density).dp)
                ) {
                    for ((index, layer) in listOf(transition.first to fromLayer, transition.second to toLayer)) {
                        Box(
                            Modifier.fillMaxSize().drawLayerContent(layer).background(around),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Sized to fit inside the transition frame rather than the whole view.
                            val (width, height) = getPageSize(
                                spreads, sizeState, versionState, spreadIndex, aspects, index, frame.width, frame.height,
                            )
                            page(
                                index,
                                BitmapFrame(bitmaps[index], null, 1f),
                                Modifier.size((width / density).dp, (height / density).dp),
                                width,
                            )
                        }
                    }
                    Canvas(Modifier.fillMaxSize()) {
                        drawTransition(transition, fromLayer, toLayer, overlayLayer, backColor)
                    }
                }
            }
        }
    }
}

// Members used here but declared in the other parts of this file:
//   private fun readPackedSize(state: MutableState<IntSize>): IntSize
//   private fun readSettings(state: State<ReadingSettings>): ReadingSettings
//   private fun computePageSize(twoPage: Boolean, viewSize: MutableState<IntSize>, layoutVersion: MutableState<Int>, layoutCache: PageLayoutCache, pageAspectRatios: SnapshotStateMap<Int, Double>, page: Int, marginX: Float = 0f, marginY: Float = 0f): Pair<Float, Float>
//   private fun computeLayoutBounds(twoPage: Boolean, layoutCache: PageLayoutCache, rightToLeft: Boolean, page: Int, pageWidth: Float, pageHeight: Float): FloatRect
//   private fun updateScrollState(vertical: Boolean, viewState: ReaderViewState, twoPage: Boolean, viewSize: MutableState<IntSize>, layoutVersion: MutableState<Int>, layoutCache: PageLayoutCache, pageAspectRatios: SnapshotStateMap<Int, Double>)
//   private fun applyZoom(viewState: ReaderViewState, vertical: Boolean, twoPage: Boolean, viewSize: MutableState<IntSize>, layoutVersion: MutableState<Int>, layoutCache: PageLayoutCache, pageAspectRatios: SnapshotStateMap<Int, Double>, scale: Float, focusX: Float, focusY: Float)
//   private fun fitPageToView(viewState: ReaderViewState, twoPage: Boolean, viewSize: MutableState<IntSize>, layoutVersion: MutableState<Int>, layoutCache: PageLayoutCache, pageAspectRatios: SnapshotStateMap<Int, Double>, animated: Boolean)

private fun readPackedSize(state: MutableState<IntSize>): IntSize = state.packedSize

private fun readSettings(state: State<ReadingSettings>): ReadingSettings = state.settings()

private fun computePageSize(
    twoPage: Boolean,
    viewSize: MutableState<IntSize>,
    layoutVersion: MutableState<Int>,
    layoutCache: PageLayoutCache,
    pageAspectRatios: SnapshotStateMap<Int, Double>,
    page: Int,
): Pair<Float, Float> = getPageSize(twoPage, viewSize, layoutVersion, layoutCache, pageAspectRatios, page)

/**
 * The rightToLeft flag is passed as getPageSpreadFrame's last argument, which layoutSpread
 * receives.
 */
private fun computeLayoutBounds(
    twoPage: Boolean,
    layoutCache: PageLayoutCache,
    rightToLeft: Boolean,
    page: Int,
    pageWidth: Float,
    pageHeight: Float,
): PictureFrame = getPageSpreadFrame(page, pageWidth, pageHeight, twoPage, layoutCache, rightToLeft)

/** Keeps the pan of the page in view inside the page, or centres a page smaller than the view. */
internal fun updateScrollState(
    panelMode: Boolean,
    viewState: ReaderViewState,
    twoPage: Boolean,
    viewSize: MutableState<IntSize>,
    layoutVersion: MutableState<Int>,
    layoutCache: PageLayoutCache,
    pageAspectRatios: SnapshotStateMap<Int, Double>,
) = centerCurrentPage(panelMode, viewState, twoPage, viewSize, layoutVersion, layoutCache, pageAspectRatios)

/** Zooms the page in view to [scale], keeping the point under [focusX], [focusY] in place. */
internal fun updateTransform(
    viewState: ReaderViewState,
    panelMode: Boolean,
    twoPage: Boolean,
    viewSize: MutableState<IntSize>,
    layoutVersion: MutableState<Int>,
    layoutCache: PageLayoutCache,
    pageAspectRatios: SnapshotStateMap<Int, Double>,
    scale: Float,
    focusX: Float,
    focusY: Float,
) = applyZoom(viewState, panelMode, twoPage, viewSize, layoutVersion, layoutCache, pageAspectRatios, scale, focusX, focusY)

/** Turns [pages] pages on, the other way when page turns are reversed. */
internal fun applyScrollStep(viewState: ReaderViewState, settingsState: State<ReadingSettings>, pages: Int) =
    viewState.scrollBy(settingsState, pages)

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
    // A reveal happens only when the page is zoomed. At fit zoom the whole page is already
    // visible.
    if (viewState.isZoomed() || !(viewState.zoom <= 1.01f)) {
        // Skipped on an unmeasured view and during a page transition.
        if (readPackedSize(viewSize).width != 0 && viewState.pageSlot == null) {
            val (pageWidth, pageHeight) = computePageSize(
                twoPage, viewSize, layoutVersion, layoutCache, pageAspectRatios, viewState.page,
            )
            // Content size is the fitted page size times the current scale.
            val contentWidth = pageWidth * viewState.scale
            val contentHeight = pageHeight * viewState.scale
            val bounds = computeLayoutBounds(twoPage, layoutCache, rightToLeft, viewState.page, pageWidth, pageHeight)
            val scale = viewState.scale.toDouble()
            // Maps the rectangle from fractions of the page to content pixels. Example: bounds
            // left 0 and width 800, minX 0.5 and scale 2 give an x of 800.
            val target = PageRect(
                (bounds.left + rect.minX * bounds.width) * scale,
                (bounds.top + rect.minY * bounds.height) * scale,
                (bounds.left + rect.maxX * bounds.width) * scale,
                (bounds.top + rect.maxY * bounds.height) * scale,
            )
            // The visible window starts at the negated offsets, because the offsets move the
            // content rather than the view.
            val frame = ScrollMath.Frame(
                (-viewState.offsetX).toDouble(),
                (-viewState.offsetY).toDouble(),
                readPackedSize(viewSize).width,
                readPackedSize(viewSize).height,
                contentWidth,
                contentHeight,
            )
            // Computes a scroll position that centres the rectangle. The reveal stops if the
            // rectangle is already visible enough for ScrollMath.
            val (targetX, targetY) = ScrollMath.centerOn(target, frame)
            if (!ScrollMath.needsScroll(frame, targetX to targetY)) {
                return
            }
            val startX = viewState.offsetX
            val startY = viewState.offsetY
            // Animates linearly over 300 ms. Each step negates the target back into offsets and
            // clamps them through updateScrollState.
            scope.launch {
                animate(0f, 1f, animationSpec = tween(300)) { progress, _ ->
                    viewState.offsetX = startX + (-targetX.toFloat() - startX) * progress
                    viewState.offsetY = startY + (-targetY.toFloat() - startY) * progress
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

/**
 * Returns an anchor for the current zoom and horizontal position. The fit effect can later restore
 * it with applyResetSelection.
 */
private fun captureScrollAnchor(
    viewState: ReaderViewState,
    twoPage: Boolean,
    viewSize: MutableState<IntSize>,
    layoutVersion: MutableState<Int>,
    layoutCache: PageLayoutCache,
    pageAspectRatios: SnapshotStateMap<Int, Double>,
): ReaderSelection {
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
    // Focusing a panel needs a measured view.
    if (readPackedSize(viewSize).width == 0) {
        return
    }
    val (pageWidth, pageHeight) = computePageSize(
        twoPage, viewSize, layoutVersion, layoutCache, pageAspectRatios, viewState.page,
    )
    val panel = viewState.panelNavigator.currentPanel()
    // Returns the scale and offsets that fit the current panel into the view.
    val (fitScale, fitX, fitY) = PanelNavigator.fitPanel(
        panel,
        pageWidth.toDouble(),
        pageHeight.toDouble(),
        readPackedSize(viewSize).width.toDouble(),
        readPackedSize(viewSize).height.toDouble(),
    )
    val target = Triple(fitScale.toFloat(), fitX.toFloat(), fitY.toFloat())
    // Without animation, the transform jumps to the panel at once.
    if (!animated) {
        viewState.scale = target.first
        viewState.offsetX = target.second
        viewState.offsetY = target.third
        return
    }
    val start = Triple(viewState.scale, viewState.offsetX, viewState.offsetY)
    // Interpolates scale and both offsets together over 350 ms with ease-in-out, so the panel
    // zooms and slides at the same time.
    scope.launch {
        animate(0f, 1f, animationSpec = tween(350, easing = FastOutSlowInEasing)) { progress, _ ->
            viewState.scale = start.first + (target.first - start.first) * progress
            viewState.offsetX = start.second + (target.second - start.second) * progress
            viewState.offsetY = start.third + (target.third - start.third) * progress
        }
    }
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
    // In panel mode, advance reports how many pages to move. Zero means the step stayed on the
    // current page.
    if (panelMode) {
        val pageStep = viewState.panelNavigator.advance(delta)
        if (pageStep == 0) {
            // Still inside the current page: move to the next panel.
            viewState.refreshKey = viewState.refreshKey + 1
            focusCurrentPanel(viewState, scope, viewSize, twoPage, layoutVersion, layoutCache, pageAspectRatios, true)
            return true
        }
        // The page is clamped to the book. max(pageCount - 1, 0) keeps the range valid even for
        // zero pages.
        val page = (viewState.page + pageStep).coerceIn(0, max(pageCount - 1, 0))
        // At either end of the book the navigator is reset and the turn reports no change.
        if (page == viewState.page) {
            viewState.panelNavigator.resetBackward()
            return false
        }
        viewState.page = page
        return true
    }
    val target = viewState.page + delta
    // A turn needs a target inside the book and no running transition. Otherwise nothing changes
    // and false is returned.
    if (target in 0 until pageCount && viewState.pageSlot == null) {
        val settings = readSettings(settingsState)
        // Turn styles that are not paged switch the page with no animation.
        if (!settings.pageTurn.isPaged) {
            viewState.page = target
            return true
        }
        // A zoomed spread keeps its position. The anchor is stored as a pending selection that the
        // fit effect applies once the new page's aspect is known.
        if (twoPage && viewState.isZoomed()) {
            viewState.selection = viewState.currentSelection()
            viewState.page = target
            return true
        }
        val from = viewState.page
        val forward = delta > 0
        // The two states differ only in their fifth argument, which is true only for a page curl
        // in spread mode.
        val turn = if (twoPage && settings.pageTurn == PageTurnStyle.pageCurl) {
            PageRenderState(
                from, target, resolveReverseFlip(settings.pageTurn, forward, settings.pageTurnReversed),
                settings.pageTurn, true, settings.curlSpeed,
            )
        } else {
            PageRenderState(
                from, target, resolveReverseFlip(settings.pageTurn, forward, settings.pageTurnReversed),
                settings.pageTurn, false, settings.curlSpeed,
            )
        }
        turn.shadowAlpha = Math.round(229.5).toInt()
        // The scale is set to the zoom before the turn starts.
        viewState.scale = viewState.zoom
        // While pageSlot is set, the view draws the transition branch, and further turns are
        // refused until it is null again.
        viewState.pageSlot = turn
        viewState.page = target
        scope.launch {
            LayerSnapshotCoroutine(turn, forward, viewState, currentLayer, nextLayer).runSuspend(this)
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
    // Example: scale 2 with factor 1.25 asks for 2.5 around the view centre. applyZoom then clamps
    // the result.
    val scale = viewState.scale * factor
    applyZoom(
        viewState, vertical, twoPage, viewSize, layoutVersion, layoutCache, pageAspectRatios, scale,
        readPackedSize(viewSize).width / 2.0f, readPackedSize(viewSize).height / 2.0f,
    )
}

@Composable
fun PicturePartImage(
    shown: BitmapFrame,
    modifier: Modifier = Modifier,
) {
    // Draws nothing unless a sharp region tile is present.
    val image = shown.region ?: return
    val scale = shown.scale
    Canvas(modifier.fillMaxSize()) {
        // The scale passed here divides the tile's coordinates back to unzoomed page pixels.
        drawPageBitmap(image, scale)
    }
}

fun Modifier.detectZoomGestures(
    currentScale: () -> Float,
    onScaleChange: (Float) -> Unit,
): Modifier = pointerInput(Unit) {
    // Reads raw pointer events forever. A primary-button press starts a vertical drag-to-zoom, and
    // a scroll wheel step zooms by a fixed factor.
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            when (event.type) {
                PointerEventType.Press -> {
                    if (event.buttons.isPrimaryPressed) {
                        // Example: on a view 800 pixels high, a move of 80 pixels down gives a
                        // factor of 1.1, and a move up shrinks the scale.
                        do {
                            val dragEvent = awaitPointerEvent()
                            if (dragEvent.type == PointerEventType.Move &&
                                dragEvent.buttons.isPrimaryPressed) {
                                val pos = dragEvent.changes.first().position
                                val zoom = 1f + (pos.y - dragEvent.changes.first().previousPosition.y) / size.height
                                // The scale never goes below 1.
                                onScaleChange(max(zoom * currentScale(), 1f))
                            }
                        } while (dragEvent.type != PointerEventType.Release &&
                            dragEvent.buttons.isPrimaryPressed)
                    }
                }
                PointerEventType.Scroll -> {
                    // Consuming the change keeps enclosing scroll containers from also acting on
                    // it. Each scroll step multiplies or divides the scale by a fixed factor,
                    // depending on its direction, never going below 1.
                    event.changes.first().consume()
                    onScaleChange(max(currentScale() * 1.0317424f.pow(-event.changes.first().scrollDelta.y), 1f))
                }
            }
        }
    }
}

/**
 * Records the content into the layer instead of drawing it, so the layer can be drawn later by
 * drawPageTurn.
 */
private fun Modifier.drawLayerContent(
    layer: GraphicsLayer,
): Modifier = drawWithContent {
    drawRecordedContent(layer)
}

private typealias PackedSize = MutableState<IntSize>
private typealias PageIndexState = MutableState<Int>
private typealias SettingsState = State<ReadingSettings>
private typealias PackedSizeState = androidx.compose.runtime.State<IntSize>
private typealias BoolFlag = androidx.compose.runtime.State<Boolean>

/**
 * Reads and writes go through the state's value, so reads in composition subscribe to size
 * changes.
 */
private inline var PackedSize.packedSize: IntSize
    get() = value
    set(size) { value = size }

private inline fun SettingsState.settings(): ReadingSettings = value
private inline fun PackedSizeState.currentSize(): IntSize = value
private inline fun BoolFlag.booleanValue(): Boolean = value
private inline fun BoolFlag.isEnabled(): Boolean = value

/**
 * Returns the page's width-to-height ratio (see getPageSize). It falls back to interpolating from
 * other cached pages, then to a fixed ratio when nothing is known, so it never returns null.
 */
private fun SnapshotStateMap<Int, Double>.readScale(page: Int): Double =
    get(page) ?: PictureLayout.interpolateValue(page, this) ?: 0.7071

private inline fun PageIndexState.pageIndex(): Int = value
private inline fun PageIndexState.setPageIndex(index: Int) { value = index }

/**
 * Lays out one page inside the given box, using the ratio stored in the layout cache.
 */
private fun getPageFrame(
    packedSize: PackedSize,
    pageIndex: PageIndexState,
    layoutCache: PageLayoutCache,
    page: Int,
    width: Float = packedSize.packedSize.width.toFloat(),
    height: Float = packedSize.packedSize.height.toFloat(),
): PictureFrame {
    // The read only subscribes the caller to the version counter, so layouts recompute when it
    // changes.
    pageIndex.pageIndex()
    // Locked because render jobs write to the cache.
    val scale = synchronized(layoutCache) {
        layoutCache.getScale(page)
    }
    return PictureLayout.layoutFrame(scale, width, height)
}

private fun getPageSize(
    useManualLayout: Boolean,
    packedSize: PackedSize,
    pageIndex: PageIndexState,
    layoutCache: PageLayoutCache,
    cachedScales: SnapshotStateMap<Int, Double>,
    page: Int,
    width: Float = packedSize.packedSize.width.toFloat(),
    height: Float = packedSize.packedSize.height.toFloat(),
): Pair<Float, Float> {
    // The non-spread path fits a page built from a 1000-unit base and the ratio from readScale
    // into the available box.
    if (!useManualLayout) {
        val baseWidth = 1000f
        val baseHeight = cachedScales.readScale(page).toFloat() * baseWidth
        return PictureLayout.fitSize(baseHeight, baseWidth, width, height)
    }

    // The spread path takes its size from the layout cache's frame.
    val frame = getPageFrame(
        packedSize,
        pageIndex,
        layoutCache,
        page,
        width,
        height,
    )
    val scaledWidth = frame.width
    val scaledHeight = frame.height
    return scaledWidth to scaledHeight
}

private fun getPageSpreadFrame(
    page: Int,
    width: Float,
    height: Float,
    useManualLayout: Boolean,
    layoutCache: PageLayoutCache,
    spread: Boolean,
): PictureFrame {
    // Without spread layout the page fills the whole box.
    if (!useManualLayout) {
        return PictureFrame(0f, 0f, width, height)
    }
    val layout = synchronized(layoutCache) {
        layoutCache.getLayout(page)
    }
    // layoutSpread may return null, and then the whole box is used.
    val frame = layout.layoutSpread(width.toDouble(), height.toDouble(), spread)
    return frame ?: PictureFrame(0f, 0f, width, height)
}

private fun centerCurrentPage(
    useSpread: Boolean,
    viewer: ReaderViewState,
    useManualLayout: Boolean,
    packedSize: PackedSize,
    pageIndex: PageIndexState,
    layoutCache: PageLayoutCache,
    cachedScales: SnapshotStateMap<Int, Double>,
) {
    // Does nothing when the first flag is set.
    if (useSpread) return

    val (baseWidth, baseHeight) = getPageSize(
        useManualLayout,
        packedSize,
        pageIndex,
        layoutCache,
        cachedScales,
        viewer.page,
    )

    // These are the page's on-screen size at the current scale.
    val scaledWidth = baseWidth * viewer.scale
    val scaledHeight = baseHeight * viewer.scale

    val viewWidth = packedSize.packedSize.width.toFloat()
    val viewHeight = packedSize.packedSize.height.toFloat()

    // Calculate scroll X
    val newScrollX = if (scaledWidth <= viewWidth) {
        (viewWidth - scaledWidth) / 2f
    } else {
        // Content wider than the view is clamped so that no gap shows. Example: view 1000 and
        // content 1500 keep scrollX within -500 to 0, while content 800 is centred at 100.
        viewer.scrollX.coerceIn(viewWidth - scaledWidth, 0f)
    }
    viewer.scrollX = newScrollX

    // Calculate scroll Y
    val newScrollY = if (scaledHeight <= viewHeight) {
        (viewHeight - scaledHeight) / 2f
    } else {
        viewer.scrollY.coerceIn(viewHeight - scaledHeight, 0f)
    }
    viewer.scrollY = newScrollY
}

/**
 * Resets the view to the fitted scale with the page centred. It is used for refits, leaving panel
 * mode and leaving zoom.
 */
private fun fitCurrentPage(
    viewer: ReaderViewState,
    useManualLayout: Boolean,
    packedSize: PackedSize,
    pageIndex: PageIndexState,
    layoutCache: PageLayoutCache,
    cachedScales: SnapshotStateMap<Int, Double>,
    useSpread: Boolean,
) {
    val (baseWidth, baseHeight) = getPageSize(
        useManualLayout,
        packedSize,
        pageIndex,
        layoutCache,
        cachedScales,
        viewer.page,
    )

    val currentPackedSize = packedSize.packedSize

    // Tall pictures are fitted to the view width, so their height scrolls. Example: view width
    // 1200 and page width 600 give fitScale 2. Other pages keep scale 1. The baseWidth check
    // avoids a division by zero.
    viewer.fitScale = if (PictureLayout.isTallPicture(
            baseWidth.toDouble(),
            baseHeight.toDouble(),
            currentPackedSize.width.toFloat(),
            currentPackedSize.height.toFloat(),
        ) && baseWidth > 0f) currentPackedSize.width / baseWidth else 1f

    viewer.scale = viewer.fitScale

    // The scroll is reset first, so centring starts from the top-left corner.
    viewer.scrollX = 0f
    viewer.scrollY = 0f

    centerCurrentPage(
        useSpread = useSpread,
        viewer = viewer,
        useManualLayout = useManualLayout,
        packedSize = packedSize,
        pageIndex = pageIndex,
        layoutCache = layoutCache,
        cachedScales = cachedScales,
    )
}

private fun applyZoom(
    viewer: ReaderViewState,
    useSpread: Boolean,
    useManualLayout: Boolean,
    packedSize: PackedSize,
    pageIndex: PageIndexState,
    layoutCache: PageLayoutCache,
    cachedScales: SnapshotStateMap<Int, Double>,
    requestedScale: Float,
    focusX: Float,
    focusY: Float,
) {
    // The scale is clamped between min(1, fitScale) and max(100, fitScale), so the fitted scale is
    // always reachable.
    val newScale = requestedScale.coerceIn(
        kotlin.math.min(1f, viewer.fitScale),
        kotlin.math.max(100f, viewer.fitScale)
    )
    // Keeps the focus point fixed. Example: focus 500, scrollX 0 and scale 1 going to 2 give
    // scrollX -500, and content point 500 lands again at 500 × 2 - 500 = 500.
    val deltaScale = newScale / viewer.scale
    viewer.scrollX = focusX - (focusX - viewer.scrollX) * deltaScale
    viewer.scrollY = focusY - (focusY - viewer.scrollY) * deltaScale
    viewer.scale = newScale
    centerCurrentPage(
        useSpread = useSpread,
        viewer = viewer,
        useManualLayout = useManualLayout,
        packedSize = packedSize,
        pageIndex = pageIndex,
        layoutCache = layoutCache,
        cachedScales = cachedScales,
    )
}

private fun toggleZoom(
    viewer: ReaderViewState,
    useSpread: Boolean,
    useManualLayout: Boolean,
    packedSize: PackedSize,
    pageIndex: PageIndexState,
    layoutCache: PageLayoutCache,
    cachedScales: SnapshotStateMap<Int, Double>,
    focusX: Float,
    focusY: Float,
) {
    // Does nothing when the first flag is set.
    if (useSpread) return
    // A double tap on a zoomed page returns to the fit.
    if (viewer.isZoomed()) {
        fitCurrentPage(
            viewer,
            useManualLayout,
            packedSize,
            pageIndex,
            layoutCache,
            cachedScales,
            useSpread,
        )
        return
    }

    val (baseWidth, baseHeight) = getPageSize(
        useManualLayout,
        packedSize,
        pageIndex,
        layoutCache,
        cachedScales,
        viewer.page,
    )

    // The target is a multiple of fitScale: 2.5 in manual layout, otherwise PictureLayout's
    // clamped fit scale.
    val targetScale = if (useManualLayout) {
        2.5f
    } else {
        val currentPackedSize = packedSize.packedSize
        PictureLayout.clampZoom(
            PictureLayout.fitScale(
                baseWidth,
                baseHeight,
                currentPackedSize.width.toFloat(),
                currentPackedSize.height.toFloat(),
            )
        )
    }

    applyZoom(
        viewer = viewer,
        useSpread = useSpread,
        useManualLayout = useManualLayout,
        packedSize = packedSize,
        pageIndex = pageIndex,
        layoutCache = layoutCache,
        cachedScales = cachedScales,
        requestedScale = targetScale * viewer.fitScale,
        focusX = focusX,
        focusY = focusY,
    )
}

private fun applyResetSelection(
    viewer: ReaderViewState,
    useSpread: Boolean,
    useManualLayout: Boolean,
    packedSize: PackedSize,
    pageIndex: PageIndexState,
    layoutCache: PageLayoutCache,
    cachedScales: SnapshotStateMap<Int, Double>,
    selection: ReaderSelection.PageLayout,
) {
    val (baseWidth, _) = getPageSize(
        useManualLayout,
        packedSize,
        pageIndex,
        layoutCache,
        cachedScales,
        viewer.page,
    )

    // The stored zoom is used, but never below the fitted scale.
    viewer.scale = selection.zoom.toFloat().coerceIn(
        viewer.fitScale,
        kotlin.math.max(100f, viewer.fitScale)
    )

    val scaledWidth = (baseWidth * viewer.scale).toDouble()
    // scrollOffsetFor turns the anchor into a horizontal position, which is negated into the
    // scroll value. The vertical scroll restarts at the top.
    viewer.scrollX = -ReaderSelection.scrollOffsetFor(
        selection,
        scaledWidth,
        packedSize.packedSize.width,
    ).toFloat()
    viewer.scrollY = 0f

    centerCurrentPage(
        useSpread = useSpread,
        viewer = viewer,
        useManualLayout = useManualLayout,
        packedSize = packedSize,
        pageIndex = pageIndex,
        layoutCache = layoutCache,
        cachedScales = cachedScales,
    )
}

/** One pager page: clipped, on the page's sampled colour, with its content placed at its layout bounds. */
@Composable
private fun renderPagerItem(
    pageColors: HashMap<Int, Int>,
    pageIndex: MutableState<Int>,
    showingSpread: Boolean,
    layoutCache: PageLayoutCache,
    showingSecondPart: Boolean,
    content: @Composable (index: Int, frame: BitmapFrame, imageModifier: Modifier, resolution: Float) -> Unit,
    density: Float,
    idx: Int,
    ready: BitmapFrame,
    imageModifier: Modifier,
    parentWidth: Float,
    parentHeight: Float
) {
    val cp = pageIndex.value // read snapshot state so this recomposes when it changes
    // Placed within the parent box by the spread layout, or across the whole box outside spread
    // mode.
    val placed = computeLayoutBounds(
        showingSpread,
        layoutCache,
        showingSecondPart,
        idx,
        parentWidth,
        parentHeight
    )
    // Uses the nearest page's sampled colour as the background. Without one the background is
    // opaque white (0xFFFFFFFF).
    val background = ImageColorSampler.nearestValue(idx, pageColors)

    Box(
        imageModifier.clipToBounds().background(Color(background ?: 0xFFFFFFFF.toInt())),
        contentAlignment = Alignment.TopStart
    ) {
        // The offset is truncated to whole pixels, and the content is sized in dp from the placed
        // pixel size.
        Box(Modifier.offset { IntOffset(placed.left.toInt(), placed.top.toInt()) }) {
            content(idx, ready, Modifier.size(Dp(placed.width / density), Dp(placed.height / density)), placed.width)
        }
    }
}

/** Turns by the given number of pages, reversed when the settings reverse page turns. */
private fun ReaderViewState.scrollBy(
    settingsState: State<ReadingSettings>,
    pages: Int
) {
    // Example: with reversed turns, a request for 1 page becomes requestPage(-1).
    val settings = settingsState.value
    val direction =
        if (settings.pageTurnReversed) -pages
        else pages
    requestPage(direction)
}

private fun updateViewSize(state: MutableState<IntSize>, size: IntSize) {
    state.value = size
}

/** Applies the view's pan and zoom, scaling from the top-left corner. */
private fun GraphicsLayerScope.applyViewTransform(viewState: ReaderViewState) {
    // A top-left origin makes the offsets the on-screen position of the page's corner at any
    // scale.
    transformOrigin = TransformOrigin(0.0f, 0.0f)
    translationX = viewState.offsetX
    translationY = viewState.offsetY
    scaleX = viewState.scale
    scaleY = viewState.scale
}

/** Describes the current page and panel for accessibility. */
private fun SemanticsPropertyReceiver.describePanel(viewState: ReaderViewState, pageIndex: Int) {
    // Reading refreshKey subscribes the semantics to it, so the description updates when panels
    // change.
    viewState.refreshKey
    // Page and panel numbers are shown one-based.
    contentDescription = Localizer.localize(
        "Page %1\$@, panel %2\$@ of %3\$@",
        pageIndex + 1,
        viewState.panelNavigator.index + 1,
        viewState.panelNavigator.panels.size
    )
}

/** Draws the page transition in white. */
private fun DrawScope.drawTransition(
    transition: PageRenderState<*>,
    layer: GraphicsLayer,
    layer1: GraphicsLayer,
    layer2: GraphicsLayer
) {
    drawPageTurn(transition, layer, layer1, layer2, Color.White)
}

private fun DrawScope.drawTransition(
    transition: PageRenderState<*>,
    layer: GraphicsLayer,
    layer1: GraphicsLayer,
    layer2: GraphicsLayer,
    color: Color
) {
    drawPageTurn(transition, layer, layer1, layer2, color)
}

private fun DrawScope.drawPageBitmap(source: ImageRegion, resolution: Float) {
    // Draws the whole tile into its rectangle divided by the resolution, which gives unzoomed page
    // coordinates. Example: a left edge of 2000 at resolution 2 maps to 1000. The page's
    // graphicsLayer scale then re-applies the zoom.
    drawContext.canvas.nativeCanvas.drawImageRect(
        source.image,
        Rect.makeWH(source.image.width.toFloat(), source.image.height.toFloat()),
        Rect.makeLTRB(
            source.left / resolution,
            source.top / resolution,
            source.right / resolution,
            source.bottom / resolution
        ),
        SamplingMode.LINEAR,
        null,
        true
    )
}

private fun ContentDrawScope.drawRecordedContent(layer: GraphicsLayer) {
    // The layer captures the modifier's content instead of the content being drawn on screen.
    layer.record { this@drawRecordedContent.drawContentInto(this) }
}

private fun ContentDrawScope.drawContentInto(scope: DrawScope) {
    drawContent()
}
