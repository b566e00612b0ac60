/*
 * Plain rectangle of float coordinates with derived right and bottom edges.
 */
package com.garrelia.core.reader

data class PictureFrame(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float
) {
    val right: Float get() = left + width
    val bottom: Float get() = top + height
}
