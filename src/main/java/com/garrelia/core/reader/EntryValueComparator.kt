package com.garrelia.core.reader

import java.util.Comparator

/** Orders map entries by value, largest first. */
class EntryValueComparator<T> : Comparator<Map.Entry<String, Int>> {
    /**
     * The arguments are swapped to sort descending; equal values compare as 0.
     */
    override fun compare(
        a: Map.Entry<String, Int>,
        b: Map.Entry<String, Int>,
    ): Int = compareValues(b.value, a.value)
}
