/*
 * Samples a layer stored at 1/reduction of the page size with bilinear interpolation, using page
 * coordinates.
 */
package com.garrelia.core.djvu

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class ReducedPixmap(val width: Int, val height: Int, private val pixels: ByteArray, val reduction: Int) {
    fun sampleBilinear(x: Double, y: Double, out: IntArray) {
        // Page coordinates are scaled down and shifted by half a pixel so that samples fall
        // between pixel centres; with reduction 2, x = 3.0 gives srcX = 1.0 and reads column 1
        // alone.
        val srcX = x / reduction - 0.5
        // y is measured up from the page bottom while pixel rows are stored top-down, so it is
        // flipped here.
        val srcY = height - 0.5 - y / reduction
        val x0 = floor(srcX).toInt()
        val y0 = floor(srcY).toInt()
        val fx = srcX - x0
        val fy = srcY - y0
        // Neighbours are clamped to the layer's edges, so samples past the border repeat the edge
        // pixels.
        val x1 = min(width - 1, max(0, x0))
        val x2 = min(width - 1, max(0, x0 + 1))
        val y1 = min(height - 1, max(0, y0))
        val y2 = min(height - 1, max(0, y0 + 1))
        for (c in 0..2) {
            val v00 = (pixels[(y1 * width + x1) * 3 + c].toInt() and 0xFF).toDouble()
            val v01 = (pixels[(y1 * width + x2) * 3 + c].toInt() and 0xFF).toDouble()
            val v10 = (pixels[(y2 * width + x1) * 3 + c].toInt() and 0xFF).toDouble()
            val v11 = (pixels[(y2 * width + x2) * 3 + c].toInt() and 0xFF).toDouble()
            val top = v00 + (v01 - v00) * fx
            out[c] = Math.round(top + (v10 + (v11 - v10) * fx - top) * fy).toInt()
        }
    }
}
