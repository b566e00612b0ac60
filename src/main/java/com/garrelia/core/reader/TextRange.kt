package com.garrelia.core.reader

/**
 * A span of text between two character offsets: [start] is the first offset in the span and
 * [end] the offset just past it, so `TextRange(2, 5)` covers offsets 2, 3 and 4.
 */
data class TextRange(val start: Int, val end: Int) {
    /** The number of characters covered; 0 for a caret. */
    val length: Int get() = end - start

    /** The lower of the two ends, for a range that may run backwards. */
    val min: Int get() = minOf(start, end)

    /** The higher of the two ends, for a range that may run backwards. */
    val max: Int get() = maxOf(start, end)

    /** True when the range covers nothing, as a caret does. */
    val isCollapsed: Boolean get() = start == end

    /** The same as [isCollapsed]. */
    val collapsed: Boolean get() = isCollapsed

    /** The same as [isCollapsed]. */
    val isCaret: Boolean get() = isCollapsed
}
