package com.garrelia.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.asSkiaPath
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.IntSize
import com.garrelia.core.reader.PageCurlMesh
import com.garrelia.core.reader.PagePeel
import com.garrelia.core.reader.PageTurnStyle
import com.garrelia.core.reader.TextureGenerator
import org.jetbrains.skia.BlendMode
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.FilterBlurMode
import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.MaskFilter
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Shader
import org.jetbrains.skia.VertexMode
import kotlin.math.abs
import kotlin.math.min

/** Mesh builder with default settings. */
private val defaultCurlParams = PageCurlMesh()

/** Flips [isReversed] for slide and fold when [uprightForward] is set. */
fun resolveReverseFlip(
    style: PageTurnStyle, isReversed: Boolean, uprightForward: Boolean,
): Boolean = if (uprightForward && (style == PageTurnStyle.slide || style == PageTurnStyle.fold))
    !isReversed else isReversed

fun ImageBitmap.toSkiaImage(): org.jetbrains.skia.Image =
    org.jetbrains.skia.Image.makeFromBitmap(asSkiaBitmap())

/**
 * Built on first use and then shared by every draw call.
 */
private val textureShader: Shader by lazy { createTextureShader() }

private fun PageRenderState<*>.getImageShader(image: Image): Shader {
    // The shader is cached per image in the state so frames reuse it instead of rebuilding it on
    // each draw.
    return imageShaderCache.getOrPut(image) {
        image.makeShader(FilterTileMode.CLAMP, FilterTileMode.CLAMP, SamplingMode.LINEAR, null)
    }
}

/** Draws the current page-turn frame for the state's transition. */
fun DrawScope.drawPageTurn(
    state: PageRenderState<*>,
    forwardLayer: GraphicsLayer,
    reverseLayer: GraphicsLayer,
    blendLayer: GraphicsLayer,
    backgroundColor: Color,
) {
    // Clamped because the animation value may leave 0..1, and every style assumes that range.
    val progress = state.offsetAnimation.value.coerceIn(0f, 1f)
    val w = size.width
    val h = size.height

    when (state.transition) {
        PageTurnStyle.scroll, PageTurnStyle.scrollSideways -> drawLayer(reverseLayer)
        PageTurnStyle.slide -> {
            val sign = if (state.isReversed) -1f else 1f
            val outX = sign * progress * w
            // The incoming page sits one width behind, e.g. w = 1000 and progress 0.25 give outX =
            // 250 and inX = -750, or -250 and 750 when reversed.
            val inX = outX - sign * w
            // Outgoing page moves with the progress; the incoming page follows one width behind.
            translate(outX, 0f) {
                drawLayer(forwardLayer)
            }
            translate(inX, 0f) {
                drawLayer(reverseLayer)
            }
            // Gradient shadow at the boundary
            val shadowW = 18f * density
            // The boundary is the outgoing page's left edge, or its right edge when reversed, and
            // the shadow always falls onto the outgoing page.
            val edgeX = if (state.isReversed) outX + w else outX
            val grad = Brush.linearGradient(
                colors = listOf(Color.Black.copy(alpha = 0.12f), Color.Transparent),
                start = Offset(edgeX, 0f),
                end = Offset(edgeX + (if (state.isReversed) -shadowW else shadowW), 0f),
            )
            // min() picks the left end so the rect keeps a positive width in both directions.
            drawRect(grad, topLeft = Offset(min(edgeX, edgeX + (if (state.isReversed) -shadowW else shadowW)), 0f), size = androidx.compose.ui.geometry.Size(shadowW, h))
        }
        PageTurnStyle.fade -> {
            drawLayer(reverseLayer)
            // The offscreen layer fades the forward page as one image, from opaque at progress 0
            // to invisible at 1, so its overlapping draws do not blend with each other.
            drawContext.canvas.saveLayer(
                bounds = Rect(0f, 0f, w, h),
                paint = Paint().apply { alpha = 1f - progress },
            )
            drawLayer(forwardLayer)
            drawContext.canvas.restore()
        }
        PageTurnStyle.fold -> drawFoldTurn(state, forwardLayer, reverseLayer, blendLayer, progress)
        PageTurnStyle.pageCurl -> {
            val image = state.pageImage
            if (image == null) {
                // No texture: draw a plain layer.
                drawLayer(if (state.isReversed || state.isInteractive) forwardLayer else reverseLayer)
                return
            }
            // Interactive turns use separate front and back textures.
            if (state.isInteractive) {
                // Falls back to the front image when no next image exists, so both faces show the
                // same page.
                val backImg = state.nextImage ?: image
                drawCurlTwoImages(state, forwardLayer, reverseLayer, image, backImg, progress)
            } else {
                drawCurlImage(state, forwardLayer, reverseLayer, image, backgroundColor, progress)
            }
        }
    }
}

/** Draws both static halves, then the turning half rotated around the center line
 * through the overlay layer, darkened as it approaches 90 degrees. */
private fun DrawScope.drawFoldTurn(
    state: PageRenderState<*>, forward: GraphicsLayer, reverse: GraphicsLayer,
    overlay: GraphicsLayer, progress: Float,
) {
    val w = size.width; val h = size.height
    val halfW = w / 2f
    val rev = state.isReversed

    // Static halves: left shows reverse and right shows forward, swapped when reversed
    withTransform({ clipRect(0f, 0f, halfW, h, ClipOp.Intersect) }) { drawLayer(if (rev) forward else reverse) }
    withTransform({ clipRect(halfW, 0f, w, h, ClipOp.Intersect) }) { drawLayer(if (rev) reverse else forward) }

    val angle = progress * 180f                       // 0..180 degrees
    val showForward = angle < 90f
    val srcLayer = if (showForward) forward else reverse
    // The overlay clips to the right half when showForward equals rev, otherwise to the left half.
    val overlayBack = showForward == rev
    // Past 90 degrees the other half is shown, rotating from -90 back to 0.
    val drawAngle = if (showForward) angle else angle - 180f
    val tilt = (abs(drawAngle) / 90f).coerceIn(0f, 1f)
    overlay.record(this, layoutDirection, IntSize(w.toInt(), h.toInt())) {
        val left = if (overlayBack) halfW else 0f
        withTransform({ clipRect(left, 0f, left + halfW, h, ClipOp.Intersect) }) {
            drawLayer(srcLayer)
            drawRect(Color.Black.copy(alpha = 0.35f * tilt), topLeft = Offset(left, 0f), size = Size(halfW, h))
        }
    }
    overlay.pivotOffset = Offset(halfW, h / 2f)
    // Reversed turns negate the rotation so the half swings the other way.
    overlay.rotationY = if (rev) -drawAngle else drawAngle
    // Scales with width, e.g. w = 720 gives 60.
    overlay.cameraDistance = 6f * w / 72f
    drawLayer(overlay)
}

/** Curl of a single page image over the static page, with a tinted and textured back face. */
private fun DrawScope.drawCurlImage(
    state: PageRenderState<*>,
    forwardLayer: GraphicsLayer, reverseLayer: GraphicsLayer,
    image: Image, backgroundColor: Color, progress: Float,
) {
    val w = size.width
    val h = size.height
    val rev = state.isReversed
    drawLayer(if (rev) reverseLayer else forwardLayer)

    val radius = PageCurlMesh.minRadius(w, density)
    val curlX = PageCurlMesh.mirrorOffset(w, 1f - progress, rev)
    // The page is not curled at this position: draw it flat.
    if (PageCurlMesh.isPastEdge(w, curlX, radius)) {
        drawImageFill(image)
        return
    }
    val mesh = defaultCurlParams.buildPageCurl(w, h, curlX, 0.035f, radius, rev)
    drawCurlMesh(mesh)

    // Mesh texture coordinates are in draw-area units and must be scaled to image pixels, e.g. a
    // 2000 px wide image on a 1000 px wide area gives xf = 2. Even indices are x, odd are y.
    val xf = (image.width / w); val yf = (image.height / h)
    val texsDraw = FloatArray(mesh.texs.size) { if (it % 2 == 0) mesh.texs[it] * xf else mesh.texs[it] * yf }

    val canvas = drawContext.canvas.nativeCanvas
    val imagePaint = org.jetbrains.skia.Paint().apply { isAntiAlias = true; shader = state.getImageShader(image) }
    if (mesh.front.isNotEmpty()) {
        canvas.drawVertices(VertexMode.TRIANGLES, mesh.positions, mesh.colors, texsDraw, mesh.front, BlendMode.MODULATE, imagePaint)
    }
    if (mesh.back.isNotEmpty()) {
        canvas.drawVertices(VertexMode.TRIANGLES, mesh.positions, mesh.colors, texsDraw, mesh.back, BlendMode.MODULATE, imagePaint)
        // Back face tint from the background color with the shadow alpha
        val tintPaint = org.jetbrains.skia.Paint().apply {
            isAntiAlias = true
            // Keeps the RGB of the back-side color and replaces its alpha with shadowAlpha; only
            // the low 8 bits of shadowAlpha survive the shift.
            color = (TextureGenerator.dimColor(backgroundColor.toArgb()) and 0xFFFFFF) or (state.shadowAlpha shl 24)
        }
        canvas.drawVertices(VertexMode.TRIANGLES, mesh.positions, null, null, mesh.back, BlendMode.SRC_OVER, tintPaint)
        // Paper texture (multiply)
        val grainPaint = org.jetbrains.skia.Paint().apply {
            isAntiAlias = true
            shader = textureShader
            blendMode = BlendMode.MULTIPLY
        }
        // Positions double as texture coordinates, so the repeating grain is sampled in screen
        // space and does not stretch with the curled page.
        canvas.drawVertices(VertexMode.TRIANGLES, mesh.positions, null, mesh.positions, mesh.back, BlendMode.MODULATE, grainPaint)
    }
}

/** Curl using separate front and back textures. */
private fun DrawScope.drawCurlTwoImages(
    state: PageRenderState<*>,
    forwardLayer: GraphicsLayer, reverseLayer: GraphicsLayer,
    image: Image, nextImage: Image, progress: Float,
) {
    val w = size.width
    val h = size.height
    val halfW = w / 2f
    val rev = state.isReversed
    val canvas = drawContext.canvas.nativeCanvas

    // Static halves, swapped when reversed
    withTransform({ clipRect(0f, 0f, halfW, h, ClipOp.Intersect) }) { drawLayer(if (rev) forwardLayer else reverseLayer) }
    withTransform({ clipRect(halfW, 0f, w, h, ClipOp.Intersect) }) { drawLayer(if (rev) reverseLayer else forwardLayer) }

    val radius = PageCurlMesh.maxRadius(halfW, density)
    val mesh = defaultCurlParams.buildCornerCurl(w, h, progress, 0.035f, radius, rev)

    // Shadow only on the half the page turns over
    withTransform({ clipRect(if (rev) halfW else 0f, 0f, if (rev) w else halfW, h, ClipOp.Intersect) }) {
        drawCurlMesh(mesh)
    }

    val xf = (image.width / w); val yf = (image.height / h)
    // The second image gets its own scale because the two images can differ in size.
    val nxf = (nextImage.width / w); val nyf = (nextImage.height / h)
    val texsDraw = FloatArray(mesh.texs.size) { if (it % 2 == 0) mesh.texs[it] * xf else mesh.texs[it] * yf }
    // Throws if the corner-curl mesh carries no back texture coordinates.
    val backTexs = mesh.backTexs!!
    val backTexsDraw = FloatArray(backTexs.size) { if (it % 2 == 0) backTexs[it] * nxf else backTexs[it] * nyf }

    // Front face = first image, back face = second image.
    if (mesh.front.isNotEmpty()) {
        canvas.drawVertices(VertexMode.TRIANGLES, mesh.positions, mesh.colors, texsDraw, mesh.front, BlendMode.MODULATE,
            org.jetbrains.skia.Paint().apply { isAntiAlias = true; shader = state.getImageShader(image) })
    }
    if (mesh.back.isNotEmpty()) {
        canvas.drawVertices(VertexMode.TRIANGLES, mesh.positions, mesh.colors, backTexsDraw, mesh.back, BlendMode.MODULATE,
            org.jetbrains.skia.Paint().apply { isAntiAlias = true; shader = state.getImageShader(nextImage) })
    }
}

/** Draws the mesh's shadow gradient over the whole area. */
private fun DrawScope.drawCurlMesh(mesh: PageCurlMesh.CurlMesh) {
    // Converts mesh.shadowAlpha from the 0..255 range to 0..1.
    drawRect(
        Brush.linearGradient(
            listOf(Color.Black.copy(alpha = mesh.shadowAlpha / 255f), Color.Transparent),
            start = Offset(mesh.shadowFrom[0], mesh.shadowFrom[1]), end = Offset(mesh.shadowTo[0], mesh.shadowTo[1]),
        ),
    )
}

/** Draws the whole page image stretched to the draw area. */
private fun DrawScope.drawImageFill(image: Image) {
    val canvas = drawContext.canvas.nativeCanvas
    val w = size.width; val h = size.height
    // Stretches to the area without keeping the aspect ratio.
    canvas.drawImageRect(image, org.jetbrains.skia.Rect.makeWH(w, h))
}

/**
 * Peeled page: the background is drawn first, the page outside the clip polygon on top,
 * and the back side is the clip polygon mirrored across the fold:
 *  - Fold shadow on the uncovered background
 *  - Blurred drop shadow under the back side
 *  - Back side: backgroundReplace, page image at 10% opacity, dark tint,
 *    texture grain (multiply) and a lighter fold shadow
 */
fun DrawScope.drawOutlinedPage(
    page: PagePeel,
    corner: PagePeel.Point,
    drawPage: GraphicsLayer,
    drawBackground: GraphicsLayer,
    backgroundReplace: Color,
) {
    drawLayer(drawBackground)

    val clip = page.clipPolygon(corner)
    // Without a clip polygon nothing is peeled, so the page is drawn plain over the background.
    if (clip.isEmpty()) { drawLayer(drawPage); return }
    val path = Path().apply {
        moveTo(clip[0].x.toFloat(), clip[0].y.toFloat())
        clip.drop(1).forEach { lineTo(it.x.toFloat(), it.y.toFloat()) }
        close()
    }

    // Background fog
    createEdgeGradient(page, corner, this, alpha = 0.22)?.let { grad ->
        withTransform({ clipPath(path, ClipOp.Intersect) }) { drawRect(grad) }
    }

    // Page content
    withTransform({ clipPath(path, ClipOp.Difference) }) { drawLayer(drawPage) }

    // Back face - page background (backgroundReplace) + image 10% + texture multiply
    val mirror = page.reflectionAcross(corner)
    // Compose Matrix values are a 4x4 column-major array, so indices 0 and 1 are the first column
    // (scaleX, skewY), 4 and 5 the second (skewX, scaleY), and 12 and 13 the translation.
    val m = Matrix()
    m.values[0] = mirror.a.toFloat(); m.values[1] = mirror.b.toFloat()
    m.values[4] = mirror.c.toFloat(); m.values[5] = mirror.d.toFloat()
    m.values[12] = mirror.tx.toFloat(); m.values[13] = mirror.ty.toFloat()
    // Drop shadow: the clip path mapped by the mirror transform, drawn with a blur.
    val shadowPath = Path().apply {
        addPath(path)
        transform(m)
    }
    val canvas = drawContext.canvas
    val shadowPaint = org.jetbrains.skia.Paint().apply {
        // 76.5 rounds to 77, which is about 30% alpha. RGB stays zero, so the shadow is black.
        isAntiAlias = true; color = Math.round(76.5).toInt() shl 24
        // Works out to 3.5 * density, e.g. a sigma of 7 at density 2.
        maskFilter = MaskFilter.makeBlur(FilterBlurMode.NORMAL, sigma = (2.0 * 3.5 * density / 2.0).toFloat())
    }
    canvas.nativeCanvas.drawPath(shadowPath.asSkiaPath(), shadowPaint)

    withTransform({ transform(m) }) {
        // The clip uses the untransformed path inside the mirror transform, so it lands on the
        // mirrored outline that shadowPath traced.
        withTransform({ clipPath(path, ClipOp.Intersect) }) {
            drawRect(backgroundReplace)
            val paint = Paint().apply { alpha = 0.1f }
            val layerCanvas = drawContext.canvas
            // Same offscreen approach: the page is composited as a whole at 10% opacity over
            // backgroundReplace.
            layerCanvas.saveLayer(bounds = Rect(0f, 0f, size.width, size.height), paint = paint)
            drawLayer(drawPage)
            layerCanvas.restore()
            drawRect(Color.Black.copy(alpha = 0.12f))
            // Texture grain (multiply)
            drawContext.canvas.nativeCanvas.drawRect(
                org.jetbrains.skia.Rect.makeWH(size.width, size.height),
                org.jetbrains.skia.Paint().apply { shader = textureShader; blendMode = BlendMode.MULTIPLY },
            )
            // Backside fog (10% tint)
            createEdgeGradient(page, corner, this, alpha = 0.10)?.let { drawRect(it) }
        }
    }
}

private fun createTextureShader(): Shader {
    val size = 128
    val noise = TextureGenerator.generateSoftNoise(size)
    // 128 * 128 pixels at 4 bytes each, in BGRA order, gives 65536 bytes. The row stride passed
    // below is 512.
    val pixels = ByteArray(size * size * 4)
    for (i in noise.indices) {
        val gray = (noise[i].toInt() and 0xFF).toByte()
        pixels[i * 4] = gray        // B
        pixels[i * 4 + 1] = gray    // G
        pixels[i * 4 + 2] = gray    // R
        // Fully opaque, so premultiplied and straight values match.
        pixels[i * 4 + 3] = 0xFF.toByte()  // A
    }
    return org.jetbrains.skia.Image.makeRaster(
        ImageInfo(size, size, ColorType.BGRA_8888, ColorAlphaType.PREMUL),
        pixels, size * 4,
    ).makeShader(FilterTileMode.REPEAT, FilterTileMode.REPEAT, SamplingMode.DEFAULT, null)
}

/** Gradient across the fold line. Returns null when there is no fold line. */
private fun createEdgeGradient(
    page: PagePeel, corner: PagePeel.Point, scope: DrawScope, alpha: Double,
): Brush? {
    // Passes 70 density-independent units in pixels, e.g. 140 at density 2.
    val (from, to) = page.foldLine(corner, 70.0 * scope.density) ?: return null
    return Brush.linearGradient(
        colors = listOf(Color.Black.copy(alpha = alpha.toFloat()), Color.Transparent),
        start = Offset(from.x.toFloat(), from.y.toFloat()),
        end = Offset(to.x.toFloat(), to.y.toFloat()),
    )
}
