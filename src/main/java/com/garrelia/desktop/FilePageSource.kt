package com.garrelia.desktop

import androidx.compose.ui.graphics.ImageBitmap
import com.garrelia.core.epub.ComicArchive
import java.io.File

/**
 * Page reading through [ComicArchive.openArchive]. Page sizes are read from
 * the page bytes and cached; 2:3 is used when no size is known.
 */
class FilePageSource(file: File) : PageSource {

    private val source = ComicArchive.openArchive(file)
    private val pageSizeCache = HashMap<Int, Pair<Double, Double>>()

    override val pageCount: Int get() = source.pageCount

    /**
     * Locked because HashMap is not thread-safe and the cache is shared across calls.
     */
    override fun getPageSize(index: Int): Pair<Double, Double> = synchronized(pageSizeCache) {
        pageSizeCache.getOrPut(index) {
            // When no size can be read, 2:3 is cached, so that page is not read again.
            readImageSize(source.readPage(index)) ?: (2.0 to 3.0)
        }
    }

    /**
     * scale is not used here.
     */
    override fun renderPage(index: Int, scale: Float): ImageBitmap? =
        source.readPage(index)?.let { decodeBitmap(it) }

    /**
     * Decodes page [index] scaled to [maxWidth].
     */
    override fun renderPageScaled(index: Int, maxWidth: Int): ImageBitmap? {
        // A page that cannot be read yields null instead of an error.
        val bytes = source.readPage(index) ?: return null
        return ImageLoader.decodeScaled(bytes, maxWidth)
    }

    /**
     * Decode one region of page [index] directly at the target output scale.
     */
    override fun renderSlice(
        index: Int, x: Int, y: Int, srcW: Int, srcH: Int, outW: Int, outH: Int,
    ): ImageRegion? {
        val bytes = source.readPage(index) ?: return null
        return ImageLoader.decodeRegion(bytes, x, y, srcW, srcH, outW, outH)
    }

    override fun close() {
        source.close()
    }
}
