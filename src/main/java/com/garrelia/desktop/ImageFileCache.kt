package com.garrelia.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.garrelia.core.reader.PictureUtils
import com.garrelia.core.reader.ReadingTheme
import java.io.File
import javax.imageio.ImageIO
import org.jetbrains.skia.Image

/**
 * Image loader with in-memory [PictureUtils.LruCache]s, so a file is decoded only once per cache
 * stamp. Full images keep three entries; thumbnails keep two for each reading theme.
 */
internal object ImageFileCache {
    private val images = PictureUtils.LruCache<ImageBitmap>(3)
    /**
     * Capacity is two per reading theme, so it grows with ReadingTheme.entries.
     */
    private val thumbnails = PictureUtils.LruCache<ImageBitmap>(ReadingTheme.entries.size * 2)

    /** Decodes [file] as a full image, cached. */
    fun loadImage(file: File): ImageBitmap? =
        images.getOrCompute(file.path, PictureUtils.LruCache.fileStamp(file)) { decodeWithSkia(file) }

    /**
     * Decodes [file] as a small thumbnail (subsampled for a 480 pixel target), cached. Returns
     * `null` if ImageIO cannot open it.
     */
    fun loadThumbnail(file: File): ImageBitmap? =
        thumbnails.getOrCompute(file.path, PictureUtils.LruCache.fileStamp(file)) { decodeWithImageIO(file) }

    /**
     * Skia reads the whole file into memory and decodes it at full size, with no subsampling.
     */
    private fun decodeWithSkia(file: File): ImageBitmap =
        Image.makeFromEncoded(file.readBytes()).toComposeImageBitmap()

    /** Decodes with ImageIO, subsampling large images on read. */
    private fun decodeWithImageIO(file: File): ImageBitmap? =
        ImageIO.createImageInputStream(file)?.use { stream ->
            val reader = ImageIO.getImageReaders(stream).asSequence().firstOrNull() ?: return@use null
            try {
                reader.setInput(stream)
                // The sample factor comes from the first image's width and height against a 480
                // pixel target. At 1 or less the image is read at full size.
                val sample = PictureUtils.sampleSize(reader.getWidth(0), reader.getHeight(0), 480)
                reader.read(0, reader.defaultReadParam.apply { if (sample > 1) setSourceSubsampling(sample, sample, 0, 0) })
                    .toComposeImageBitmap()
            } finally {
                // Disposing in finally frees the reader even when read throws. The stream itself
                // is closed by use.
                reader.dispose()
            }
        }
}
