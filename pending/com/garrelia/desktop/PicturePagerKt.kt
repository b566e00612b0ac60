package com.garrelia.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntSize
import com.garrelia.core.reader.PictureFrame
import com.garrelia.core.reader.PageLayoutCache
import com.garrelia.core.reader.PictureLayout
import com.garrelia.core.reader.ReaderSelection
import com.garrelia.core.reader.ReadingSettings
import kotlin.math.max

@Composable
fun PicturePartImage(
    shown: BitmapFrame,
    modifier: Modifier = Modifier,
) {
    // With no region, nothing is drawn and no Canvas is created.
    val image = shown.region ?: return
    val scale = shown.scale
    Canvas(modifier.fillMaxSize()) {
        drawPageBitmap(image, scale, this)
    }
}

fun Modifier.detectZoomGestures(
    currentScale: () -> Float,
    onScaleChange: (Float) -> Unit,
): Modifier = pointerInput(Unit) {
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            when (event.type) {
                PointerEventType.Press -> {
                    if (event.buttons.isPrimaryPressed) {
                        // Keeps reading moves until release or until the primary button is no
                        // longer held.
                        do {
                            val dragEvent = awaitPointerEvent()
                            if (dragEvent.type == PointerEventType.Move &&
                                dragEvent.buttons.isPrimaryPressed) {
                                val pos = dragEvent.changes.first().position
                                val zoom = pos.y / size.height
                                onScaleChange(max(zoom * currentScale().toFloat() * zoom * zoom, 1f))
                            }
                        } while (dragEvent.type != PointerEventType.Release &&
                            dragEvent.buttons.isPrimaryPressed)
                    }
                }
                PointerEventType.Scroll -> {
                    // Consuming the change keeps enclosing scroll containers from also acting on
                    // it. Each scroll event multiplies the scale by a fixed factor, never going
                    // below 1.
                    event.changes.first().consume()
                    onScaleChange(max(currentScale() * 1.0317424f, 1f))
                }
            }
        }
    }
}

private fun Modifier.drawLayerContent(
    layer: GraphicsLayer,
): Modifier = drawWithContent {
    drawRecordedContent(layer, this)
}

private typealias PackedSize = MutableState<IntSize>
private typealias PageIndexState = MutableState<Int>
private typealias SettingsState = State<ReadingSettings>
private typealias PackedSizeState = androidx.compose.runtime.State<IntSize>
private typealias BoolFlag = androidx.compose.runtime.State<Boolean>

private inline var PackedSize.packedSize: IntSize
    get() = value
    set(size) { value = size }

private inline fun SettingsState.settings(): ReadingSettings = value
private inline fun PackedSizeState.currentSize(): IntSize = value
private inline fun BoolFlag.booleanValue(): Boolean = value
private inline fun BoolFlag.isEnabled(): Boolean = value

/**
 * Returns the page's height-to-width ratio (see getPageSize). It falls back to interpolating from
 * other cached pages, then to a fixed ratio when nothing is known, so it never returns null.
 */
private fun SnapshotStateMap<Int, Double>.readScale(page: Int): Double =
    get(page) ?: PictureLayout.interpolateValue(page, this) ?: 0.7071

private inline fun PageIndexState.pageIndex(): Int = value
private inline fun PageIndexState.setPageIndex(index: Int) { value = index }

private fun getPageFrame(
    packedSize: PackedSize,
    pageIndex: PageIndexState,
    layoutCache: PageLayoutCache,
    page: Int,
    width: Float = packedSize.packedSize.width.toFloat(),
    height: Float = packedSize.packedSize.height.toFloat(),
): PictureFrame {
    pageIndex.pageIndex()
    // Every read of layoutCache in this file locks on the cache object itself. getLayout in
    // getPageSpreadFrame uses the same lock.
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
    if (!useManualLayout) {
        val baseWidth = 1000f
        // Automatic layout builds a reference page 1000 units wide, e.g. ratio 1.5 gives 1000 x
        // 1500, then fits it to the viewport. fitSize takes height before width.
        val baseHeight = cachedScales.readScale(page).toFloat() * baseWidth
        return PictureLayout.fitSize(baseHeight, baseWidth, width, height)
    }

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
    if (!useManualLayout) {
        return PictureFrame(0f, 0f, width, height)
    }
    val layout = synchronized(layoutCache) {
        layoutCache.getLayout(page)
    }
    val frame = layout.layoutSpread(width, height, spread)
    // Without manual layout, or when no spread frame is produced, the whole viewport is the frame.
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
    // Spread mode leaves scroll offsets untouched.
    if (useSpread) return

    val (baseWidth, baseHeight) = getPageSize(
        useManualLayout,
        packedSize,
        pageIndex,
        layoutCache,
        cachedScales,
        viewer.page,
    )

    val scaledWidth = baseWidth * viewer.scale
    val scaledHeight = baseHeight * viewer.scale

    val viewWidth = packedSize.packedSize.width.toFloat()
    val viewHeight = packedSize.packedSize.height.toFloat()

    // Calculate scroll X
    val newScrollX = if (scaledWidth <= viewWidth) {
        (viewWidth - scaledWidth) / 2f
    } else {
        // When the page is larger than the view, clamping keeps scroll in [view - scaled, 0], so
        // no gap shows at either edge. E.g. view 800 and page 1200 give a range of [-400, 0]. A
        // smaller page is centred instead: page 600 in view 800 gives scrollX = 100.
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

    // Only a tall picture with positive width is fitted to the viewport width, e.g. view 800 and
    // base 1000 give 0.8. Every other case uses 1. The width check keeps the division from running
    // on zero.
    viewer.fitScale = if (PictureLayout.isTallPicture(
            baseWidth.toDouble(),
            baseHeight.toDouble(),
            currentPackedSize.width.toFloat(),
            currentPackedSize.height.toFloat(),
        ) && baseWidth > 0f) currentPackedSize.width / baseWidth else 1f

    viewer.scale = viewer.fitScale

    // Scroll is reset before centring, so a page larger than the view lands at its top-left
    // corner.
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
    // The bounds always include fitScale, so zooming can always return to the fitted size. The
    // lower bound is 1 or below.
    val newScale = requestedScale.coerceIn(
        kotlin.math.min(1f, viewer.fitScale),
        kotlin.math.max(100f, viewer.fitScale)
    )
    // The ratio must use the old scale, so viewer.scale is only assigned after scroll is adjusted.
    val deltaScale = newScale / viewer.scale
    // This keeps the content point under the focus fixed. E.g. going from scale 1 to 2 with focus
    // 400 and scrollX 0 gives scrollX = 400 - 400 * 2 = -400.
    viewer.scrollX = focusX - (focusX - viewer.scrollX) * deltaScale
    viewer.scrollY = focusY - (focusY - viewer.scrollY) * deltaScale
    viewer.scale = newScale
    // Re-clamps or re-centres after the focus-based shift.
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
    if (useSpread) return
    // When already zoomed, a toggle returns to the fitted view.
    if (viewer.isZoomed) {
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

    // The target is relative to fitScale (multiplied in below). Manual layout uses a fixed factor,
    // and automatic layout uses a clamped fit scale.
    val targetScale = if (useManualLayout) {
        2.5f
    } else {
        val currentPackedSize = packedSize.packedSize
        PictureLayout.clampZoom(
            PictureLayout.fitScale(
                baseWidth,
                baseHeight,
                currentPackedSize.width,
                currentPackedSize.height,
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

    // Unlike applyZoom, a restored selection can never go below fitScale.
    viewer.scale = selection.zoom.toFloat().coerceIn(
        viewer.fitScale,
        kotlin.math.max(100f, viewer.fitScale)
    )

    val scaledWidth = (baseWidth * viewer.scale).toDouble()
    // Negated to match scrollX, which centerCurrentPage keeps in [viewWidth - scaledWidth, 0].
    viewer.scrollX = -ReaderSelection.scrollOffsetFor(
        selection,
        scaledWidth,
        packedSize.packedSize.width,
    ).toFloat()
    // A restored selection always starts at the top of the page.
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
