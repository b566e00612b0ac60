package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.garrelia.core.localization.Localizer
import com.garrelia.core.reader.ImageColorSampler
import com.garrelia.core.reader.PageLayoutCache
import com.garrelia.core.reader.ReadingSettings
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode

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
    val placed = computeLayoutBounds(
        showingSpread,
        layoutCache,
        showingSecondPart,
        idx,
        parentWidth,
        parentHeight
    )
    val background = ImageColorSampler.nearestValue(idx, pageColors)

    // Pages with no sampled colour get an opaque white background.
    Box(
        imageModifier.clipToBounds().background(Color(background ?: 0xFFFFFFFF.toInt())),
        contentAlignment = Alignment.TopStart
    ) {
        // The offset is in pixels and truncated toward zero, so a left of 12.7 places the content
        // at 12.
        Box(Modifier.offset { IntOffset(placed.left.toInt(), placed.top.toInt()) }) {
            // Layout bounds are in pixels, so the size is divided by density to get dp: a 600 px
            // wide page at density 2 becomes 300 dp. The pixel width is passed on as the
            // resolution.
            content(idx, ready, Modifier.size(Dp(placed.width / density), Dp(placed.height / density)), placed.width)
        }
    }
}

/** Turns by the given number of pages, reversed when the settings reverse page turns. */
private fun ReaderViewState.scrollBy(
    settingsState: State<ReadingSettings>,
    pages: Int
) {
    val settings = settingsState.value
    // Reversal only flips the sign, so a turn of 1 becomes -1 and the page count is kept.
    val direction =
        if (settings.pageTurnReversed) -pages
        else pages
    acceptsPage(direction)
}

private fun updateViewSize(state: MutableState<IntSize>, size: IntSize) {
    state.value = size
}

/** Applies the view's pan and zoom, scaling from the top-left corner. */
private fun GraphicsLayerScope.applyViewTransform(viewState: ReaderViewState) {
    // Scaling from the top-left keeps the offsets in the same coordinates as the unscaled page.
    // Scaling around the centre would shift the content as the zoom changes.
    transformOrigin = TransformOrigin(0.0f, 0.0f)
    translationX = viewState.offsetX
    translationY = viewState.offsetY
    scaleX = viewState.scale
    scaleY = viewState.scale
}

/** Describes the current page and panel for accessibility. */
private fun SemanticsPropertyReceiver.describePanel(viewState: ReaderViewState, pageIndex: Int) {
    // This runs before panelState is read, so the index and count come from the ensured panels.
    viewState.ensurePanels()
    // Page and panel indexes are zero-based but shown one-based: page 0, panel 0 of 3 reads "Page
    // 1, panel 1 of 3".
    contentDescription = Localizer.localize(
        "Page %1\$@, panel %2\$@ of %3\$@",
        pageIndex + 1,
        viewState.panelState.index + 1,
        viewState.panelState.panels.size
    )
}

/** Draws the page transition in white. */
private fun DrawScope.drawTransition(
    transition: PageTransition,
    layer: GraphicsLayer,
    layer1: GraphicsLayer,
    layer2: GraphicsLayer
) {
    drawPageTransition(transition, layer, layer1, layer2, Color.White)
}

private fun DrawScope.drawTransition(
    transition: PageTransition,
    layer: GraphicsLayer,
    layer1: GraphicsLayer,
    layer2: GraphicsLayer,
    color: Color
) {
    drawPageTransition(transition, layer, layer1, layer2, color)
}

private fun DrawScope.drawPageBitmap(source: ImageRegion, resolution: Float) {
    // The whole image is drawn into the region's bounds divided by resolution: a left of 200 at
    // resolution 2 draws at 100.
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
    record(layer) { drawContentInto(this) }
}

private fun ContentDrawScope.drawContentInto(scope: DrawScope) {
    drawContent()
}
