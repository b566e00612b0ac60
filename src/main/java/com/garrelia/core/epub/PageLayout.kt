package com.garrelia.core.epub

import com.garrelia.core.reader.ReadingSettings

/**
 * The pure decisions of the paged EPUB reader (spread rule, page-index math and spread
 * centering), kept free of any Android dependency so they can be unit tested directly.
 */
object PageLayout {

    /**
     * A chapter is rendered as a two-column spread iff it is a whole-page illustration, there is
     * a neighbouring page to pair it with, and [CssBuilder.shouldUseTwoColumns] allows two columns
     * for this viewport. [isPreformatted] is passed on to that check.
     */
    fun fitsPage(
        settings: ReadingSettings,
        viewportWidth: Double,
        pageHeight: Double,
        wholePageImage: Boolean,
        hasFacing: Boolean,
        isPreformatted: Boolean = false,
    ): Boolean =
        wholePageImage &&
            hasFacing &&
            CssBuilder.shouldUseTwoColumns(settings, viewportWidth, pageHeight, isPreformatted)

    /** The offset that centres [used] pixels in [total] (floor; never negative). */
    fun centerOffset(total: Int, used: Int = 0): Int = maxOf(0, (total - maxOf(used, 0)) / 2)

    /** A copy of [settings] with the two-column arrangement switched off. */
    fun columnSettingsFor(settings: ReadingSettings): ReadingSettings =
        settings.copy(twoPages = false)

    /** Half of [gutter], floored; never negative. */
    fun half(gutter: Int): Int = maxOf(gutter, 0) / 2

    /** Half of [gutter], rounded up; at least 1. */
    fun halfRoundUp(gutter: Int): Int = maxOf(1, (maxOf(gutter, 1) + 1) / 2)

    /** Twice [gutter]; never negative. */
    fun twice(gutter: Int): Int = maxOf(gutter, 0) * 2

    /** The page after [index], or null when [index] is the last of [total] pages. */
    fun nextPageIndex(index: Int, total: Int): Int? = (index + 1).takeIf { it < total }

    /** Whether [target] is the page directly after [current] within a [total]-page spine. */
    fun isNextPage(current: Int, total: Int, target: Int): Boolean =
        current + 1 < total && target == current + 1

    /** Whether this is an even virtual page. */
    fun isEven(page: Int): Boolean = page % 2 == 0

    /** The page step (+1 or -1) for a turn in the given direction and reading order. */
    fun direction(forward: Boolean, isReversed: Boolean, isRtl: Boolean): Int =
        if (forward) if (isReversed) -1 else 1 else if (isRtl) 1 else -1
}
