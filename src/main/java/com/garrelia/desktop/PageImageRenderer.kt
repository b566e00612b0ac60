/*
 * Turns images, encoded bytes, single glyphs and markup clippings into Skia images, and saves
 * encoded results through an ImageCache. encodeBytes decodes bytes and passes them to encodeImage,
 * which shrinks oversized images and picks PNG or JPEG from a sparse alpha sample taken by
 * hasTransparency. renderTextImage and renderPage each draw into a fresh offscreen raster and
 * return a snapshot. renderPage first places the clipping on an empty page, then draws that page
 * through MarkupRenderer. The object keeps no state between calls.
 */
package com.garrelia.desktop

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.garrelia.core.markup.BadgeLayout
import com.garrelia.core.markup.ImageCache
import com.garrelia.core.markup.MarkupPage
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.Image
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface
import org.jetbrains.skia.TextLine
import kotlin.math.max
import kotlin.math.roundToInt

/** Renders images, glyphs and markup clippings to Skia images and stores encoded images in an [ImageCache]. */
object PageImageRenderer {

    /** Downscale so the longest side <= 2400, encode PNG if the image has transparency, else JPEG. */
    fun encodeImage(image: Image, cache: ImageCache): String? {
        val longest = max(image.width, image.height)
        val img: Image = if (longest > 2400) {
            // Uniform scale factor; for example, 4800x1200 gives s = 0.5 and a 2400x600 copy.
            val s = 2400f / longest
            val w = (image.width * s).roundToInt(); val h = (image.height * s).roundToInt()
            val surf = Surface.makeRasterN32Premul(w, h)
            surf.canvas.drawImageRect(image, Rect.makeWH(w.toFloat(), h.toFloat()))
            surf.makeImageSnapshot()
        } else image
        // A failed transparency check is treated as transparent.
        val transparent = !img.isOpaque && runCatching { hasTransparency(img) }.getOrDefault(true)
        // The 86 is the quality argument. A null result from encoding makes the whole call return
        // null, so nothing is written to the cache.
        val data = img.encodeToData(if (transparent) EncodedImageFormat.PNG else EncodedImageFormat.JPEG, 86) ?: return null
        return cache.save(data.bytes, if (transparent) "png" else "jpg")
    }

    /** Samples about 64 pixels along the longest side and reports whether any has alpha below 250. */
    private fun hasTransparency(image: Image): Boolean {
        val bitmap = Bitmap.makeFromImage(image)
        // For example, 1000x300 gives step 15, which samples a grid of about 67x20 pixels. An
        // image whose longest side is under 128 px gets step 1, so every pixel is checked.
        val step = max(1, max(image.width, image.height) / 64)
        for (y in 0 until image.height step step) {
            for (x in 0 until image.width step step) {
                // getColor yields a packed ARGB int, so an unsigned shift by 24 isolates the alpha
                // byte.
                if ((bitmap.getColor(x, y) ushr 24) < 250) return true
            }
        }
        return false
    }

    fun encodeBytes(bytes: ByteArray, cache: ImageCache): Pair<String, Double>? {
        val img = runCatching { Image.makeFromEncoded(bytes) }.getOrNull() ?: return null
        val href = encodeImage(img, cache) ?: return null
        // The ratio comes from the decoded image before any downscale. For example, 800x600 gives
        // 0.75. The max guards against dividing by a zero width.
        return href to (img.height.toDouble() / max(img.width, 1))
    }

    /** Render a glyph to a square Skia image. */
    fun renderTextImage(text: String): Image {
        val size = 240
        val surf = Surface.makeRasterN32Premul(size, size)
        // The typeface is chosen to cover only the first code point, so text must be non-empty or
        // codePointAt throws.
        val cp = text.codePointAt(0)
        val tf = FontMgr.default.matchFamilyStyleCharacter(null, FontStyle.NORMAL, null, cp)
            ?: FontMgr.default.legacyMakeTypeface("", FontStyle.NORMAL)
        val font = Font(tf, size * 0.8f)
        val line = TextLine.make(text, font)
        // x centres the line's advance width in the 240 px square. Subtracting the negative ascent
        // moves the baseline down so the ascent-to-descent box is vertically centred.
        surf.canvas.drawTextLine(line, (size - line.width) / 2, (size - (line.descent - line.ascent)) / 2 - line.ascent, Paint())
        return surf.makeImageSnapshot()
    }

    /**
     * Render a clipping to a bitmap whose longest side is [fixedWidth] px.
     *
     * @return null if the clipping's bounds are empty.
     */
    fun renderPage(
        clipping: BadgeLayout.Clipping,
        textMeasurer: TextMeasurer,
        density: Density,
        style: ReaderStyle,
        fixedWidth: Int = 240,
    ): Image? {
        val (page, anchors) = BadgeLayout.place(
            MarkupPage.empty("pdf", 0, 1000 / clipping.pageHeight), clipping
        )
        val bounds = BadgeLayout.bounds(anchors, page).inflate(-6.0)
        // This also catches bounds that shrinking by 6 left degenerate.
        if (bounds.isEmpty || bounds.width <= 0 || bounds.height <= 0) return null
        // For example, bounds of 600x300 with fixedWidth 240 give scale 0.4 and a 240x120 image.
        val scale = (fixedWidth / max(bounds.width, bounds.height)).toFloat()
        val w = max(1, (bounds.width * scale).roundToInt())
        val h = max(1, (bounds.height * scale).roundToInt())

        val composeImage = ImageBitmap(w, h)
        val compositeCanvas = Canvas(composeImage)
        val drawScope = CanvasDrawScope()
        drawScope.draw(density, LayoutDirection.Ltr, compositeCanvas, Size(w.toFloat(), h.toFloat())) {
            // This shifts the bounds' top-left corner to the bitmap origin, so scaled page
            // coordinates fill the w x h canvas.
            translate((-bounds.minX * scale).toFloat(), (-bounds.minY * scale).toFloat()) {
                with(MarkupRenderer) { drawMarkup(page, scale, textMeasurer, style, clip = false) }
            }
        }

        return Image.makeFromBitmap(composeImage.asSkiaBitmap())
    }
}
