package com.garrelia.core.reader

/**
 * A rectangle on screen.
 *
 * @property left its left edge.
 * @property top its top edge.
 * @property width its width.
 * @property height its height.
 */
data class ScreenBox(val left: Double, val top: Double, val width: Double, val height: Double) {
    /** Its bottom edge. */
    val bottom: Double get() = top + height
}
