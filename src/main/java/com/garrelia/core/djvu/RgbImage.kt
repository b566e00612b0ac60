/*
 * Holds a top-down, row-major image with three bytes per pixel in R, G, B order.
 */
package com.garrelia.core.djvu

class RgbImage(val width: Int, val height: Int, val rgb: ByteArray) {

    /**
     * Packs each pixel as a fully opaque ARGB int, keeping the row order of rgb.
     */
    fun toArgb(): IntArray {
        return IntArray(width * height) { i ->
            (0xFF shl 24) or
                ((rgb[i * 3].toInt() and 0xFF) shl 16) or
                ((rgb[i * 3 + 1].toInt() and 0xFF) shl 8) or
                (rgb[i * 3 + 2].toInt() and 0xFF)
        }
    }
}
