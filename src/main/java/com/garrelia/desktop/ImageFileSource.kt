package com.garrelia.desktop

import java.io.File

/**
 * A single image presented as a one-page document.
 */
internal class ImageFileSource(private val imageFile: File) : PageSource {
    private val pageTotal = 1
    /**
     * Read once, on the first getPageSize call.
     */
    private val dimensions: Pair<Double, Double> by lazy { readPageSize() }

    override val pageCount get() = pageTotal

    private fun readPageSize(): Pair<Double, Double> {
        // The image's own size, or a 2:3 page when it cannot be read.
        return readImageSize(imageFile.readBytes()) ?: (2.0 to 3.0)
    }

    override fun getPageSize(page: Int) = dimensions
    /**
     * Every render reads the file again from disk. The page index is ignored because there is only
     * one page.
     */
    override fun renderPage(page: Int, zoomFactor: Float) = decodeBitmap(imageFile.readBytes())
    override fun renderPageScaled(page: Int, maxSidePx: Int) = ImageLoader.decodeScaled(imageFile.readBytes(), maxSidePx)
    override fun renderSlice(page: Int, x: Int, y: Int, width: Int, height: Int, outWidth: Int, outHeight: Int): PageTile? =
        ImageLoader.decodeRegion(imageFile.readBytes(), x, y, width, height, outWidth, outHeight)
    override fun close() {}
}
