package com.garrelia.core.reader

import kotlin.math.max

/**
 * Where a zoomed page view stood, kept across a relayout or a page turn so that the view can be
 * put back in the same place.
 */
sealed interface ReaderSelection {
    /**
     * A page shown at the scale [zoom], scrolled across it by [position]: 0 at its left edge, 1
     * at its right edge, 0.5 centred.
     */
    data class PageLayout(val zoom: Double, val position: Double) : ReaderSelection

    companion object {
        /**
         * How far [selection] scrolls a page [contentWidth] wide in a view [viewWidth] wide: 0 when
         * the page fits the view, else the share of the overhang given by its position.
         */
        fun scrollOffsetFor(selection: PageLayout, contentWidth: Double, viewWidth: Int): Double {
            val overhang = max(contentWidth - viewWidth, 0.0)
            return overhang * selection.position.coerceIn(0.0, 1.0)
        }
    }
}
