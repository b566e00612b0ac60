package com.garrelia.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.garrelia.core.model.BookFormat
import com.garrelia.core.reader.ImageColorSampler
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage

/** True for the formats the renderer opens page by page. */
internal fun isRenderable(format: BookFormat): Boolean =
    format == BookFormat.pdf || format == BookFormat.djvu ||
    format == BookFormat.cbz || format == BookFormat.cbt ||
    format == BookFormat.cbr || format == BookFormat.image

/** A value sampled from a bitmap's thumbnail-sized pixels, -1 when they cannot be read. */
internal fun bitmapHash(bitmap: ImageBitmap): Int {
    val (width, height) = ImageColorSampler.scaleToThumbnail(bitmap.width, bitmap.height)
    // Pixels that cannot be read give -1.
    val argb = bitmap.toArgbPixels(width, height) ?: return -1
    // The value is the colour dominantColorOrDefault picks, so differing images can give the same
    // value.
    return ImageColorSampler.dominantColorOrDefault(argb)
}

/** A decoded AWT image as a Skia image, for canvas compositing. */
internal fun BufferedImage.toSkiaImage(): Image =
    Image.makeFromBitmap(toComposeImageBitmap().asSkiaBitmap())

/** A [left, right) x [top, bottom) window of a page, rasterised so the page spans [widthPx] x [heightPx]. */
internal fun renderPdfSlice(
    document: PDDocument,
    renderer: PDFRenderer,
    pageSize: Pair<Double, Double>,
    page: Int,
    widthPx: Int,
    heightPx: Int,
    left: Int,
    top: Int,
    right: Int,
    bottom: Int,
): PageTile? {
    // An empty or inverted window returns null before any image is allocated.
    if (right <= left || bottom <= top) return null
    val pageWidth = pageSize.first
    val pageHeight = pageSize.second
    // The image covers only the window, and TYPE_INT_RGB has no alpha, hence the white fill.
    val image = BufferedImage(right - left, bottom - top, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    try {
        g.color = Color.WHITE
        g.background = Color.WHITE
        g.fillRect(0, 0, image.width, image.height)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        // Shift so the requested window lands at the image origin.
        g.translate(-left, -top)
        // Rendering is serialised on the document.
        synchronized(document) {
            // Each axis scales separately: widthPx 1520 on a 608-point page gives 2.5.
            renderer.renderPageToGraphics(
                page,
                g,
                (widthPx / pageWidth).toFloat(),
                (heightPx / pageHeight).toFloat(),
            )
        }
    } finally {
        // Runs even when rendering throws, so the graphics context is always released.
        g.dispose()
    }
    return PageTile(image.toSkiaImage(), left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
}

/** The pixel width a page takes at render [scale]. */
internal fun scaleToReference(scale: Float): Int = (ReferenceWidth * scale).toInt()

/** The image bytes decoded on the desktop's own image stack, null when it cannot. */
private fun tryDecodeBitmap(bytes: ByteArray): ImageBitmap? = runCatching {
    // Any decoding failure, including a thrown exception, becomes null.
    Image.makeFromEncoded(bytes).toComposeImageBitmap()
}.getOrNull()

/** The image bytes' pixel size, without holding the decoded bitmap. */
private fun decodeImageSize(bytes: ByteArray?): Pair<Double, Double>? {
    bytes ?: return null
    return runCatching {
        // The Skia image is closed once its size is read.
        Image.makeFromEncoded(bytes).use { it.width.toDouble() to it.height.toDouble() }
    }.getOrNull()
}

/** A Compose image's pixels as packed ARGB ints, [width] per row. */
internal fun ImageBitmap.toArgbPixels(width: Int, height: Int): IntArray? {
    if (width <= 0 || height <= 0) return null
    // Redraw the image at the requested size.
    val source = asSkiaBitmap()
    val bitmap = Bitmap().apply {
        allocPixels(ImageInfo(width, height, ColorType.RGBA_8888, ColorAlphaType.UNPREMUL))
    }
    Canvas(bitmap).use { canvas ->
        canvas.clear(0xFFFFFFFF.toInt())
        Image.makeFromBitmap(source).use { skia ->
            canvas.drawImageRect(
                skia,
                Rect.makeWH(skia.width.toFloat(), skia.height.toFloat()),
                Rect.makeWH(width.toFloat(), height.toFloat()),
                SamplingMode.LINEAR,
                null,
                true,
            )
        }
    }
    // Closes the bitmap on this early return, since the close below is not reached.
    val rgba = bitmap.readPixels() ?: run { bitmap.close(); return null }
    // Skia's RGBA byte order is repacked into ARGB ints: bytes 0x11, 0x22, 0x33, 0xFF become
    // 0xFF112233.
    val argb = IntArray(width * height) { index ->
        val r = rgba[index * 4].toInt() and 0xFF
        val g = rgba[index * 4 + 1].toInt() and 0xFF
        val b = rgba[index * 4 + 2].toInt() and 0xFF
        val a = rgba[index * 4 + 3].toInt() and 0xFF
        (a shl 24) or (r shl 16) or (g shl 8) or b
    }
    bitmap.close()
    return argb
}

internal fun decodeBitmap(bytes: ByteArray): ImageBitmap? = tryDecodeBitmap(bytes)

internal fun readImageSize(bytes: ByteArray?): Pair<Double, Double>? = decodeImageSize(bytes)

/**
 * The picture in [bytes] re-encoded as a JPEG no larger than the screen: its longer side at most
 * the screen's longer side (2048 pixels without a screen), on white where it was transparent.
 * Bytes that are not a picture come back unchanged.
 */
internal fun screenSizedJPEG(bytes: ByteArray): ByteArray {
    val source = runCatching { javax.imageio.ImageIO.read(bytes.inputStream()) }.getOrNull() ?: return bytes
    val screen = if (java.awt.GraphicsEnvironment.isHeadless()) 2048 else {
        val size = java.awt.Toolkit.getDefaultToolkit().screenSize
        maxOf(size.width, size.height)
    }
    // Never enlarged: a picture already within the screen keeps its size.
    val scale = minOf(1.0, screen.toDouble() / maxOf(source.width, source.height, 1))
    val width = (source.width * scale).toInt().coerceAtLeast(1)
    val height = (source.height * scale).toInt().coerceAtLeast(1)
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    try {
        g.color = Color.WHITE
        g.fillRect(0, 0, width, height)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.drawImage(source, 0, 0, width, height, null)
    } finally {
        g.dispose()
    }
    return encodeJpeg(image, 0.85f)
}
