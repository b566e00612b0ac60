package com.garrelia.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.garrelia.core.djvu.DjvuPageRenderer
import com.garrelia.core.djvu.Pixmap

import java.awt.Rectangle
import java.awt.image.BufferedImage
import java.io.File

import javax.imageio.ImageIO

/**
 * DjVu page source; embedded image layers are decoded through ImageIO.
 */
internal class DocumentPageSource(file: File) : PageSource {

    // Last subsampled page render, keyed by (page, subsample factor).
    private val document = DjvuPageRenderer(file, ::decodeImage)
    private var cachedScaledPage: Triple<Int, Int, BufferedImage?>? = null

    override val pageCount: Int get() = document.pageCount

    override fun getPageSize(page: Int): Pair<Double, Double> {
        // Unknown page sizes fall back to a 2:3 portrait aspect.
        val (width, height) = document.getPageSize(page) ?: return 2.0 to 3.0
        return width.toDouble() to height.toDouble()
    }

    override fun renderPage(page: Int, zoom: Float): ImageBitmap? {
        val (pageWidth, pageHeight) = getPageSize(page)
        // Scales the longest side so the width matches the reference width, e.g. 1000x1500 at
        // width 800 gives 1200.
        val targetLongest = (scaleToReference(zoom) * maxOf(pageWidth, pageHeight) / pageWidth).toInt()
        val rendered = document.renderScaled(page, targetLongest) ?: return null
        val image = BufferedImage(rendered.width, rendered.height, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, rendered.width, rendered.height, rendered.toArgb(), 0, rendered.width)
        return image.toComposeImageBitmap()
    }

    override fun renderPageScaled(page: Int, width: Int): ImageBitmap? {
        val (pageWidth, pageHeight) = getPageSize(page)
        val targetLongest = (width * maxOf(pageWidth, pageHeight) / pageWidth).toInt()
        val rendered = document.renderScaled(page, targetLongest) ?: return null
        val image = BufferedImage(rendered.width, rendered.height, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, rendered.width, rendered.height, rendered.toArgb(), 0, rendered.width)
        return image.toComposeImageBitmap()
    }

    // Renders the page once at an integer subsample factor, caches it, and
    // crops the requested view region out of that shared render.
    @Synchronized
    override fun renderSlice(
        page: Int,
        viewWidthPx: Int,
        viewHeightPx: Int,
        xPx: Int,
        yPx: Int,
        widthPx: Int,
        heightPx: Int,
    ): PageTile? {
        val (pageW, pageH) = document.getPageSize(page) ?: return null
        // Also keeps the division by viewWidthPx below from hitting zero.
        if (viewWidthPx <= 0 || viewHeightPx <= 0) return null
        // Integer subsample factor so the full rendered page stays within a
        // pixel budget of about an eighth of the heap (at 4 bytes per pixel),
        // clamped to 4M-64M pixels.
        var scale = maxOf(1, pageW / viewWidthPx)
        // Pixels allowed at 4 bytes each in an eighth of the heap; a 2 GiB heap gives 67,108,864,
        // clamped to 64,000,000.
        val heapBudget = Runtime.getRuntime().maxMemory() / 8 / 4
        val maxPixels = heapBudget.coerceIn(4_000_000L, 64_000_000L)
        // Integer division per axis, e.g. 5000x7000 at scale 1 is 35M pixels, within the 64M cap.
        while (pageW.toLong() / scale * (pageH.toLong() / scale) > maxPixels) scale++

        val full = cachedScaledPage?.takeIf { it.first == page && it.second == scale }?.third
            ?: run {
                // Dropping the stale entry first lets its image be collected before the new render
                // is allocated, and leaves no entry if rendering fails.
                cachedScaledPage = null
                val rendered = document.renderSubsampled(page, scale) ?: return null
                BufferedImage(rendered.width, rendered.height, BufferedImage.TYPE_INT_RGB).apply {
                    setRGB(0, 0, rendered.width, rendered.height, rendered.toArgb(), 0, rendered.width)
                }
            }.also { cachedScaledPage = Triple(page, scale, it) }
        // Crop into the rendered bitmap and normalize on the true view size.
        val src: Rectangle = ImageLoader.mapRegion(
            full.width,
            full.height,
            viewWidthPx,
            viewHeightPx,
            xPx,
            yPx,
            widthPx,
            heightPx,
        ) ?: return null
        val cropped = full.getSubimage(src.x, src.y, src.width, src.height)
        val bitmap = cropped.toSkiaImage()
        // Normalize onto the TRUE view rectangle, not the scaled one.
        return ImageLoader.cropRegion(
            bitmap, src, full.width, full.height, viewWidthPx, viewHeightPx
        )
    }

    override fun close() {
        // Drops the cached page render.
        cachedScaledPage = null
    }

    companion object {
        /**
         * Alpha is dropped; each pixel becomes three bytes R, G, B, keeping the low 8 bits of each
         * shifted value.
         */
        private fun decodeImage(bytes: ByteArray): Pixmap? {
            val image = ImageIO.read(bytes.inputStream()) ?: return null
            val argb = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
            val rgb = ByteArray(argb.size * 3)
            argb.forEachIndexed { i, px ->
                rgb[i * 3] = (px shr 16).toByte()
                rgb[i * 3 + 1] = (px shr 8).toByte()
                rgb[i * 3 + 2] = px.toByte()
            }
            return Pixmap(image.width, image.height, rgb)
        }
    }
}
