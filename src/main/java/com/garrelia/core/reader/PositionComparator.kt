package com.garrelia.core.reader

import java.util.Comparator

/** Orders scored positions by index, smallest first. */
class PositionComparator<T> : Comparator<ScoredPosition> {
    /**
     * Weight is ignored, so positions with equal indexes compare as equal.
     */
    override fun compare(
        a: ScoredPosition,
        b: ScoredPosition,
    ): Int = compareValues(a.index, b.index)
}
