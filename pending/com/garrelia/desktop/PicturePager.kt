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
import com.garrelia.core.reader.Frame
import com.garrelia.core.reader.PageAnalysis
import com.garrelia.core.reader.PageColors
import com.garrelia.core.reader.PageGeometry
import com.garrelia.core.reader.ReadingSettings
import com.garrelia.core.reader.Rendering
import com.garrelia.core.reader.SpreadIndex
import com.garrelia.core.reader.TransitionStyle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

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
    queue: Rendering.Queue,
    count: Int,
    pager: ReaderViewState,
    settings: ReadingSettings,
    around: Color,
    hasWords: (Int) -> Boolean,
    modifier: Modifier = Modifier,
    spreads: Boolean = false,
    panelByPanel: Boolean = false,
    page: @Composable (Int, PageItem, Modifier, Float) -> Unit,
) {
    val density = LocalDensity.current.density
    val sizeState = remember { mutableStateOf(IntSize.Zero) }
    val scope = rememberCoroutineScope()
    // Width/height ratio per page, filled in as soon as the page size is known.
    val aspects = remember(doc) { mutableStateMapOf<Int, Double>() }
    // Average colour of each rendered page.
    val colours = remember(doc) { HashMap<Int, Int>() }
    // The render size follows the larger side of the view, so turning the window from landscape to
    // portrait keeps the same size.
    val renderSize = PageGeometry.renderSize(max(sizeState.value.width, sizeState.value.height))
    // Changing the document, the render size or spread mode starts a new map, so bitmaps of the
    // old size are never shown.
    val bitmaps = remember(doc, renderSize, spreads) { mutableStateMapOf<Int, ImageBitmap>() }
    // Pointer handlers that never restart read these holders to see the latest settings, size and
    // modes.
    val currentSettings = rememberUpdatedState(settings)
    val currentSize = rememberUpdatedState(sizeState.value)
    val currentPanelByPanel = rememberUpdatedState(panelByPanel)
    val currentSpreads = rememberUpdatedState(spreads)
    val rightToLeft = settings.rightToLeft
    val spreadIndex = remember(doc, spreads) { SpreadIndex(count) }
    val versionState = remember(doc) { mutableStateOf(0) }

    // Learn the shape of the current page and its neighbours, then render
    // whatever of them is not rendered or queued yet.
    LaunchedEffect(doc, pager.page, renderSize, sizeState.value.width == 0, spreads) {
        if (sizeState.value.width == 0) return@LaunchedEffect
        val current = pager.page
        for (index in listOf(current, current + 1, current - 1)) {
            if (index in 0 until count && aspects[index] == null) {
                val pageSize = queue.await("size") { runCatching { doc.pageSize(index) }.getOrNull() }
                if (pageSize != null) {
                    val (width, height) = pageSize
                    // A zero or negative size would give a zero or infinite ratio, so no aspect is
                    // stored and aspectRatio falls back for that page.
                    if (width > 0.0 && height > 0.0) {
                        aspects[index] = width / height
                    }
                }
            }
        }
        // Only page jobs outside current-1..current+2 are dropped; jobs with non-Int keys such as
        // "size", "panels" and "tile" always stay queued.
        queue.jobs.retain { job ->
            val key = job.key
            key !is Int || key in current - 1..current + 2
        }
        // Rendered pages are kept in a wider window than queued jobs, so turning back a page can
        // reuse its bitmap. For page 10 this keeps 8..12, or 8..13 with spreads.
        bitmaps.keys
            .filter { it !in current - 2..current + (if (spreads) 3 else 2) }
            .forEach { bitmaps.remove(it) }
        if (spreads) {
            synchronized(spreadIndex) { spreadIndex.anchor(current) }
        }
        val order = if (spreads) {
            listOf(current + 2, current - 1, current + 1, current)
        } else {
            listOf(current - 1, current + 1, current)
        }
        for (index in order) {
            // Pages that are rendered or already queued are skipped, so each page has at most one
            // pending job.
            if (index in 0 until count && bitmaps[index] == null && !queue.jobs.contains(index)) {
                val aspect = aspectRatio(aspects, index)
                // Landscape pages get the full size, portrait pages are narrowed.
                val target = if (aspect >= 1.0) renderSize else (renderSize * aspect).toInt()
                queue.enqueue(index, block = {
                    runCatching { doc.render(index, target) }.getOrNull()?.also { image ->
                        if (spreads) {
                            // spreadIndex is read and written only inside
                            // synchronized(spreadIndex), including from render blocks.
                            val hint = synchronized(spreadIndex) { spreadIndex.hintFor(index) }
                            val analysis = PageAnalysis.analyze(image.width, image.height, {
                                val (width, height) = PageAnalysis.thumbnailSize(image.width, image.height)
                                pixelsOf(image, width, height)?.let { Triple(it, width, height) }
                            }, hint)
                            synchronized(spreadIndex) {
                                // max(height, 1) keeps a zero-height image from dividing by zero.
                                spreadIndex.record(index, image.width.toDouble() / max(image.height, 1), analysis)
                            }
                        }
                    }
                }) { result ->
                    val image = result as? ImageBitmap
                    if (image != null) {
                        // A failed colour average still stores the bitmap, just with a null
                        // colour.
                        val colour = runCatching { averageColor(image) }.getOrNull()
                        scope.launch {
                            storeRendered(bitmaps, index, image, colour, colours, spreads, versionState)
                        }
                    }
                }
            }
        }
    }

    // These callbacks are reassigned on every recomposition so they use the current modes and
    // direction.
    pager.onShowRect = { rect ->
        showRect(pager, scope, sizeState, spreads, versionState, spreadIndex, aspects, rightToLeft, panelByPanel, rect)
    }
    pager.onRelayout = { relayout(pager, spreads, sizeState, versionState, spreadIndex, aspects) }

    // Fit the page to the view, then apply any jump that waited for the page's shape.
    LaunchedEffect(
        pager.page,
        sizeState.value,
        aspects[pager.page],
        if (spreads) versionState.value else 0,
    ) {
        if (sizeState.value.width == 0) return@LaunchedEffect
        fitToView(pager, spreads, sizeState, versionState, spreadIndex, aspects, panelByPanel)
        val target = pager.pendingTarget
        // A pending jump waits until the current page's shape is known. Clearing it first means it
        // is applied once.
        if (target != null && aspects[pager.page] != null) {
            pager.pendingTarget = null
            goToTarget(pager, spreads, sizeState, versionState, spreadIndex, aspects, panelByPanel, target)
            pager.pendingRect?.let { rect ->
                showRect(pager, scope, sizeState, spreads, versionState, spreadIndex, aspects, rightToLeft, panelByPanel, rect)
            }
            // The rect is cleared together with the target, so it is only ever shown after a jump.
            pager.pendingRect = null
        }
    }

    // Find the panels of the current page when reading panel by panel.
    LaunchedEffect(doc, pager.page, panelByPanel, rightToLeft, sizeState.value, aspects[pager.page]) {
        if (!panelByPanel || sizeState.value.width == 0) return@LaunchedEffect
        val current = pager.page
        val panels = pager.panels.get(current, rightToLeft)
            ?: queue.await("panels") {
                runCatching {
                    // Panels are found on a fixed 1200 render, so the result does not depend on
                    // the view size.
                    doc.render(current, 1200)?.let { image ->
                        val (width, height) = PanelDetector.thumbnailSize(image.width, image.height)
                        pixelsOf(image, width, height)?.let { PanelDetector.detect(it, width, height, rightToLeft) }
                    }
                }.getOrNull()
            }
            ?: listOf(Panel.full())
        // The page may have changed during the await; a stale result is neither cached nor shown.
        if (pager.page != current) return@LaunchedEffect
        pager.panels.put(current, rightToLeft, panels)
        pager.panelVersion++
        showPanel(pager, scope, sizeState, spreads, versionState, spreadIndex, aspects, false)
    }

    LaunchedEffect(panelByPanel) {
        if (!panelByPanel && sizeState.value.width > 0) {
            fitToView(pager, spreads, sizeState, versionState, spreadIndex, aspects, panelByPanel)
        }
    }

    // Sharper rendering of the zoomed-in part of the current page: page, zoom and tile.
    val tileState = remember(doc) { mutableStateOf<Triple<Int, Float, PageTile>?>(null) }
    LaunchedEffect(doc, pager.page, pager.zoom, pager.offsetX, pager.offsetY, sizeState.value, bitmaps[pager.page]) {
        val current = pager.page
        val zoom = pager.zoom
        // A tile made at another page or zoom is dropped at once. Panning alone keeps it until a
        // new one replaces it.
        tileState.value?.let { (tilePage, tileZoom) ->
            if (tilePage != current || tileZoom != zoom) {
                tileState.value = null
            }
        }
        val bitmap = bitmaps[current] ?: return@LaunchedEffect
        // Spreads never get a sharper tile.
        if (spreads) return@LaunchedEffect
        val (baseWidth, baseHeight) = pageDisplaySize(spreads, sizeState, versionState, spreadIndex, aspects, current)
        val fullWidth = baseWidth * zoom
        val fullHeight = baseHeight * zoom
        val cappedWidth = if (doc.isScalable()) {
            fullWidth
        } else {
            // Pages that cannot scale are capped at their own width; if that width cannot be read,
            // the cap is not applied.
            min(fullWidth, runCatching { doc.pageSize(current).first.toFloat() }.getOrDefault(fullWidth))
        }
        // The rendered page is still sharp enough.
        if (cappedWidth <= bitmap.width * 1.15f) return@LaunchedEffect
        // A new zoom or pan restarts this effect and cancels it here, so tiles are only rendered
        // once movement pauses.
        delay(150L)
        val region = PageGeometry.visibleRegion(
            Frame(0f, 0f, baseWidth, baseHeight),
            zoom,
            pager.offsetX,
            pager.offsetY,
            sizeState.value.width,
            sizeState.value.height,
        ) ?: return@LaunchedEffect
        // Rounding outward covers partly visible pixels. A region from 0.25 on a 3000-wide page
        // starts at 750.
        val left = floor(region.left * fullWidth).toInt()
        val top = floor(region.top * fullHeight).toInt()
        val right = ceil(region.right * fullWidth).toInt()
        val bottom = ceil(region.bottom * fullHeight).toInt()
        // Any older tile job is dropped so only the newest view is rendered.
        queue.jobs.retain { job -> job.key != "tile" }
        val tile = queue.await("tile") {
            runCatching {
                doc.renderTile(current, fullWidth.toInt(), fullHeight.toInt(), left, top, right, bottom)
            }.getOrNull()
        } ?: return@LaunchedEffect
        // The page or zoom may have changed while rendering; such a tile is discarded.
        if (pager.page == current && pager.zoom == zoom) {
            tileState.value = Triple(current, zoom, tile)
        }
    }

    val fromLayer = rememberGraphicsLayer()
    val toLayer = rememberGraphicsLayer()
    val overlayLayer = rememberGraphicsLayer()

    pager.onTurnPage = { index ->
        turnToPage(
            panelByPanel, pager, count, spreads, scope, sizeState, versionState, spreadIndex, aspects,
            currentSettings, fromLayer, toLayer, index,
        )
    }
    pager.onZoom = { zoom -> zoomTo(pager, sizeState, panelByPanel, spreads, versionState, spreadIndex, aspects, zoom) }
    pager.onFit = { fitToView(pager, spreads, sizeState, versionState, spreadIndex, aspects, panelByPanel) }

    val spreadPage: @Composable (Int, PageItem, Modifier, Float, Float) -> Unit = { index, item, itemModifier, width, height ->
        SpreadPage(colours, versionState, spreads, spreadIndex, rightToLeft, page, density, index, item, itemModifier, width, height)
    }

    val viewModifier = modifier
        .fillMaxSize()
        .clipToBounds()
        .background(around)
        .onSizeChanged { sizeState.value = it }
        .pointerInput(Unit) {
            awaitPointerEventScope {
                handleWheel(
                    pager, density, currentPanelByPanel, panelByPanel, spreads, sizeState, versionState,
                    spreadIndex, aspects, currentSettings,
                )
            }
        }
        .pointerInput(settings.rightToLeft) {
            awaitEachGesture {
                handleGesture(pager, currentPanelByPanel, currentSpreads, currentSize, currentSettings)
            }
        }
    // Taps and drags are handled here only for pages without words and outside panel mode.
    val touchModifier = if (!hasWords(pager.page) && !panelByPanel) {
        Modifier
            .pointerInput(pager.page) {
                detectTapGestures(onDoubleTap = { offset ->
                    doubleTapZoom(
                        panelByPanel, pager, spreads, sizeState, versionState, spreadIndex, aspects,
                        offset.x, offset.y,
                    )
                })
            }
            .pointerInput(pager.page) {
                detectDragGestures { change, dragAmount ->
                    if (pager.canPan || pager.displayZoom > 1.01f) {
                        change.consume()
                        pager.offsetX += dragAmount.x
                        pager.offsetY += dragAmount.y
                        // Offsets are clamped after every drag step so the page cannot be pushed
                        // out of range.
                        clampOffsets(panelByPanel, pager, spreads, sizeState, versionState, spreadIndex, aspects)
                    }
                }
            }
    } else {
        Modifier
    }

    Box(viewModifier.then(touchModifier)) {
        if (sizeState.value.width != 0) {
            val transition = pager.transition
            if (transition == null) {
                val current = pager.page
                val (width, height) = pageDisplaySize(spreads, sizeState, versionState, spreadIndex, aspects, current)
                val bitmap = bitmaps[current]
                // A tile is only used when it belongs to the current page.
                val tile = tileState.value?.takeIf { it.first == current }?.third
                val tileZoom = tileState.value?.second ?: 1f
                val item = PageItem(bitmap, tile, tileZoom)
                val pageModifier = Modifier
                    .graphicsLayer { applyPan(pager, this) }
                    .size((width / density).dp, (height / density).dp)
                    .then(
                        if (panelByPanel) {
                            Modifier.semantics { describePage(pager, current, this) }
                        } else {
                            Modifier
                        }
                    )
                if (spreads) {
                    spreadPage(current, item, pageModifier, width, height)
                } else {
                    page(current, item, pageModifier, width)
                }
            } else if (transition.isSpread) {
                val frame = spreadFrame(sizeState, versionState, spreadIndex, transition.from)
                Box(
                    Modifier
                        .offset { IntOffset(frame.left.roundToInt(), frame.top.roundToInt()) }
                        .size((frame.width / density).dp, (frame.height / density).dp)
                ) {
                    // Both pages draw into layers that the Canvas below composites for the
                    // transition.
                    for ((index, layer) in listOf(transition.from to fromLayer, transition.to to toLayer)) {
                        spreadPage(
                            index,
                            PageItem(bitmaps[index], null, 1f),
                            Modifier.fillMaxSize().recordInto(layer),
                            frame.width,
                            frame.height,
                        )
                    }
                    Canvas(Modifier.fillMaxSize()) {
                        drawTransition(transition, fromLayer, toLayer, overlayLayer, this)
                    }
                }
            } else {
                // Without a known shape the aspect is estimated from other pages.
                val aspect = aspects[transition.from] ?: PageGeometry.estimateAspect(transition.from, aspects)
                val frame = if (
                    transition.style == TransitionStyle.pageCurl &&
                    PageGeometry.fitsCurl(aspect, count, sizeState.value.width, sizeState.value.height)
                ) {
                    PageGeometry.fitFrame(aspect, sizeState.value.width, sizeState.value.height)
                } else {
                    Frame(0f, 0f, sizeState.value.width.toFloat(), sizeState.value.height.toFloat())
                }
                val first = if (transition.to > transition.from) transition.from else transition.to
                val backColor = Color(PageColors.colorFor(first, colours) ?: -1)
                Box(
                    Modifier
                        .offset { IntOffset(frame.left.roundToInt(), frame.top.roundToInt()) }
                        .size((frame.width / density).dp, (frame.height / density).dp)
                ) {
                    for ((index, layer) in listOf(transition.from to fromLayer, transition.to to toLayer)) {
                        Box(
                            Modifier.fillMaxSize().recordInto(layer).background(around),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Pages are fitted to the transition frame, not to the whole view.
                            val (width, height) = pageDisplaySize(
                                spreads, sizeState, versionState, spreadIndex, aspects, index, frame.width, frame.height,
                            )
                            page(
                                index,
                                PageItem(bitmaps[index], null, 1f),
                                Modifier.size((width / density).dp, (height / density).dp),
                                width,
                            )
                        }
                    }
                    Canvas(Modifier.fillMaxSize()) {
                        drawTransition(transition, fromLayer, toLayer, overlayLayer, backColor, this)
                    }
                }
            }
        }
    }
}
