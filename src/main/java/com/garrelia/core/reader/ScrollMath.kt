package com.garrelia.core.reader

import com.garrelia.core.markup.PageRect
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** Scroll positions of a zoomed page in its view. */
object ScrollMath {
    /**
     * A view [viewWidth] x [viewHeight] onto content [contentWidth] x [contentHeight], scrolled to
     * [scrollX], [scrollY] (the content point at the view's top-left corner).
     */
    data class Frame(
        val scrollX: Double,
        val scrollY: Double,
        val viewWidth: Int,
        val viewHeight: Int,
        val contentWidth: Float,
        val contentHeight: Float,
    ) {
        val maxScrollX: Double get() = max(contentWidth.toDouble() - viewWidth, 0.0)
        val maxScrollY: Double get() = max(contentHeight.toDouble() - viewHeight, 0.0)
    }

    /**
     * The scroll position that shows [target] (in content coordinates): the current one when it is
     * already wholly in view, else one that centres it, kept inside the content.
     */
    fun centerOn(target: PageRect, frame: Frame): Pair<Double, Double> {
        val x = axis(target.minX, target.maxX, frame.scrollX, frame.viewWidth, frame.maxScrollX)
        val y = axis(target.minY, target.maxY, frame.scrollY, frame.viewHeight, frame.maxScrollY)
        return x to y
    }

    private fun axis(start: Double, end: Double, scroll: Double, view: Int, maxScroll: Double): Double {
        // A span already inside the view, or one that could not fit it anyway and is entered, keeps
        // the scroll.
        if (start >= scroll && end <= scroll + view) return scroll
        return ((start + end) / 2 - view / 2.0).coerceIn(0.0, maxScroll)
    }

    /** Whether moving from the frame's scroll position to [target] moves by half a pixel or more. */
    fun needsScroll(frame: Frame, target: Pair<Double, Double>): Boolean =
        abs(target.first - frame.scrollX) >= 0.5 || abs(target.second - frame.scrollY) >= 0.5

    /**
     * The place of a page shown at [scale] and scrolled across by [scrollX], for a page
     * [contentWidth] wide in a view [viewWidth] wide. At the [fitScale] or below the page counts
     * as centred.
     */
    fun anchorOf(
        scale: Double,
        fitScale: Double,
        scrollX: Double,
        contentWidth: Double,
        viewWidth: Int,
    ): ReaderSelection.PageLayout {
        val overhang = contentWidth - viewWidth
        val position = if (scale <= fitScale * 1.01 || overhang <= 0.0) 0.5 else min(max(scrollX / overhang, 0.0), 1.0)
        return ReaderSelection.PageLayout(scale, position)
    }
}
