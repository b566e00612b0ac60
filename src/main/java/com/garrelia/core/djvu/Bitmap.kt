package com.garrelia.core.djvu

/** A binary image stored one byte per pixel, 1 for a set pixel. */
class Bitmap(width: Int, height: Int) {
    /**
     * Negative sizes become 0, so data never gets a negative length.
     */
    val width = maxOf(0, width)
    val height = maxOf(0, height)
    val data = ByteArray(this.width * this.height)

    /** Returns the pixel at row [i], column [j], or 0 outside the image. */
    fun getPixel(i: Int, j: Int): Int {
        // The decoders rely on 0 here for context pixels beyond the edges.
        if (i < 0 || i >= height || j < 0 || j >= width) return 0
        return data[i * width + j].toInt()
    }

    /** Removes the empty space around the shape, cropping it to the bounding box of its set pixels. */
    fun crop(): Bitmap {
        val width = width
        val height = height
        val data = data
        var left = width
        var right = -1
        var top = height
        var bottom = -1
        for (y in 0 until height) {
            val row = y * width
            for (x in 0 until width) {
                if (data[row + x].toInt() != 0) {
                    if (y < top) top = y
                    bottom = y
                    if (x < left) left = x
                    if (x > right) right = x
                }
            }
        }
        // Empty shapes become empty symbols; avoids degenerate crops
        if (bottom < 0) return Bitmap(0, 0)
        // Fast path for shapes that are already perfectly fitted
        if (left == 0 && top == 0 && right == width - 1 && bottom == height - 1) {
            // Returns this same instance, not a copy.
            return this
        }
        // Example: set pixels in columns 2..5 and rows 1..3 give a 4 x 3 result.
        val result = Bitmap(right - left + 1, bottom - top + 1)
        for (y in top..bottom) {
            System.arraycopy(data, y * width + left, result.data, (y - top) * result.width, result.width)
        }
        return result
    }
}
