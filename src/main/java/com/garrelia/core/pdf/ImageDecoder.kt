package com.garrelia.core.pdf

/**
 * Platform seams for image decoding and re-encoding.
 */
interface ImageDecoder {

    /**
     * One packed ARGB Int per pixel.
     */
    class RasterImage(val width: Int, val height: Int, val argb: IntArray)
    class EncodedImage(val bytes: ByteArray, val colourSpace: String)

    /** Decode a jpeg/jpeg2000 stream to ARGB pixels. */
    fun decodeWithCodec(bytes: ByteArray, filter: StreamData.ImageFilter, maxDim: Int?): RasterImage?

    /**
     * Rebuild raw image bytes of the given size as an encoded image.
     * Returns null when the image can't be rebuilt.
     */
    fun decodeRaw(bytes: ByteArray, width: Int, height: Int, quality: Float): EncodedImage?
}
