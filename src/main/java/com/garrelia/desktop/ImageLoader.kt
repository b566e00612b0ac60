package com.garrelia.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.Rectangle
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import javax.imageio.ImageReader
import kotlin.math.ceil
import kotlin.math.floor
import org.jetbrains.skia.Image

/**
 * Decodes images at caller-specified pixel sizes.
 *
 * [decodeScaled] reads the whole image, and [decodeRegion] reads one rectangle of it. Both read
 * through an ImageIO reader and sub-sample, so memory follows the requested size rather than the
 * source image size.
 */
internal object ImageLoader {

    /**
     * Decodes the whole image, sub-sampled so its width is roughly [targetWidth] pixels. Falls back to
     * a plain decode when no ImageIO reader can read it.
     */
    fun decodeScaled(bytes: ByteArray, targetWidth: Int): ImageBitmap? =
        withReader(bytes) { reader -> readScaled(targetWidth, reader) }
            ?: decodeBitmap(bytes)

    /**
     * Decodes the rectangle [left, top, right, bottom], given on the reference grid
     * ([refWidth] x [refHeight]), and returns it as an [ImageRegion]. Only the rectangle is read
     * (`setSourceRegion`), so memory scales with the crop, not the whole image. Returns null when the
     * rectangle or the grid is empty, or when the bitmap cannot be decoded at all.
     */
    fun decodeRegion(
        bytes: ByteArray,
        refWidth: Int, refHeight: Int,
        left: Int, top: Int, right: Int, bottom: Int,
    ): ImageRegion? {
        // Rejecting an empty grid here keeps mapRegion from dividing by zero.
        if (right <= left || bottom <= top || refWidth <= 0 || refHeight <= 0) return null
        // A rectangle that collapses to no pixels in mapRegion also lands on the whole-image
        // decode below, as does any decode failure.
        withReader(bytes) { reader -> readRegion(refWidth, refHeight, left, top, right, bottom, reader) }
            ?.let { return it }
        // ImageIO could not crop it; decode whole and report the full-image frame.
        val whole = runCatching { Image.makeFromEncoded(bytes) }.getOrNull() ?: return null
        // The frame spans the whole reference grid, so the caller treats the bitmap as the full
        // image rather than the crop.
        return ImageRegion(whole, 0f, 0f, refWidth.toFloat(), refHeight.toFloat())
    }

    /**
     * Maps a rectangle expressed on the reference grid ([refWidth] x [refHeight]) to a pixel rectangle
     * in the decoded image ([imageWidth] x [imageHeight]). Returns null when it collapses to nothing.
     */
    fun mapRegion(
        imageWidth: Int, imageHeight: Int,
        refWidth: Int, refHeight: Int,
        left: Int, top: Int, right: Int, bottom: Int,
    ): Rectangle? {
        val sx = imageWidth.toDouble() / refWidth
        val sy = imageHeight.toDouble() / refHeight
        // Start edges round down and end edges round up, so the pixel rectangle covers the
        // requested one. E.g. image width 1500 on a 1000 grid: left 101 maps to 151, right 201
        // maps to 302.
        val x0 = floor(left * sx).toInt().coerceIn(0, imageWidth)
        val y0 = floor(top * sy).toInt().coerceIn(0, imageHeight)
        val x1 = ceil(right * sx).toInt().coerceIn(0, imageWidth)
        val y1 = ceil(bottom * sy).toInt().coerceIn(0, imageHeight)
        return if (x1 > x0 && y1 > y0) Rectangle(x0, y0, x1 - x0, y1 - y0) else null
    }

    /**
     * Wraps a Skia [image] read over [frame] into an [ImageRegion], mapping the frame from the image's
     * own pixel coordinates (image size [imageWidth] x [imageHeight]) back onto the reference grid
     * ([refWidth] x [refHeight]).
     */
    fun cropRegion(
        image: org.jetbrains.skia.Image, frame: Rectangle,
        imageWidth: Int, imageHeight: Int, refWidth: Int, refHeight: Int,
    ): ImageRegion = ImageRegion(
        image,
        left = (frame.x * refWidth).toFloat() / imageWidth,
        top = (frame.y * refHeight).toFloat() / imageHeight,
        right = ((frame.x + frame.width) * refWidth).toFloat() / imageWidth,
        bottom = ((frame.y + frame.height) * refHeight).toFloat() / imageHeight,
    )

    /** Opens [bytes] with an ImageIO reader, runs [block] against it, and always disposes the reader. */
    private fun <T> withReader(bytes: ByteArray, block: (ImageReader) -> T): T? = runCatching {
        // Any exception while reading becomes null, so callers take their fallback path.
        ImageIO.createImageInputStream(ByteArrayInputStream(bytes)).use { stream ->
            val reader = ImageIO.getImageReaders(stream).asSequence().firstOrNull() ?: return null
            try {
                reader.setInput(stream)
                block(reader)
            } finally {
                // The reader is disposed before `use` closes the stream.
                reader.dispose()
            }
        }
    }.getOrNull()

    /** Reads the whole image (sub-sampled so its width is roughly [targetWidth] px) as an [ImageBitmap]. */
    private fun readScaled(targetWidth: Int, reader: ImageReader): ImageBitmap {
        // Integer division keeps the result at least targetWidth wide. E.g. 2500 px at target 1000
        // gives step 2, so 1250 px. A source narrower than the target gives step 1.
        val step = maxOf(1, reader.getWidth(0) / maxOf(1, targetWidth))
        val param = reader.defaultReadParam.apply { setSourceSubsampling(step, step, 0, 0) }
        return reader.read(0, param).toComposeImageBitmap()
    }

    /**
     * Reads only the [left, top, right, bottom] rectangle of the image (region plus subsampling, so
     * memory scales with the crop) and wraps it as an [ImageRegion]. Null if the rectangle collapses.
     */
    private fun readRegion(
        refWidth: Int, refHeight: Int,
        left: Int, top: Int, right: Int, bottom: Int,
        reader: ImageReader,
    ): ImageRegion? {
        val w = reader.getWidth(0)
        val h = reader.getHeight(0)
        val frame = mapRegion(w, h, refWidth, refHeight, left, top, right, bottom) ?: return null
        // The step is the source pixels per grid unit on the denser axis, so the crop never
        // decodes smaller than its grid size. E.g. frame 800x600 for a 200x100 rectangle gives
        // step 4, so 200x150.
        val step = maxOf(1, minOf(frame.width / maxOf(1, right - left), frame.height / maxOf(1, bottom - top)))
        val param = reader.defaultReadParam.apply {
            sourceRegion = frame
            setSourceSubsampling(step, step, 0, 0)
        }
        // The rounded-out frame is mapped back, so the region's edges may sit slightly outside the
        // requested rectangle.
        return cropRegion(reader.read(0, param).toSkiaImage(), frame, w, h, refWidth, refHeight)
    }
}
