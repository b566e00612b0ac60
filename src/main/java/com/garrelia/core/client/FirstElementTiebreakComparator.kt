/*
 * Wraps another triple comparator and breaks its ties by the Double first element.
 */
package com.garrelia.core.client

internal class FirstElementTiebreakComparator<T>(
    private val comparator: Comparator<Triple<Double, T, String>>,
) : Comparator<Triple<Double, T, String>> {
    override fun compare(o1: Triple<Double, T, String>, o2: Triple<Double, T, String>): Int {
        val byPrimary = comparator.compare(o1, o2)
        if (byPrimary != 0) return byPrimary
        // Ascending, so with equal primary results 1.0 sorts before 2.5.
        return o1.first compareTo o2.first
    }
}
