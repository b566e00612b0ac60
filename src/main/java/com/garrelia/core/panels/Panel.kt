package com.garrelia.core.panels

/** A single comic panel as normalized 0-1 fractions of the page. */
data class Panel(val x: Double, val y: Double, val width: Double, val height: Double) {
    /**
     * In the same 0-1 page fractions; fitPanel centres the viewport on this point.
     */
    val centerX: Double get() = x + width / 2
    val centerY: Double get() = y + height / 2

    companion object {
        /** The whole page viewed as one panel. */
        val full: Panel = Panel(0.0, 0.0, 1.0, 1.0)
    }
}
