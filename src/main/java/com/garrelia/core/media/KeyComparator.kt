/*
 * Orders map entries by their string keys only, ignoring the values.
 */
package com.garrelia.core.media

internal class KeyComparator<T> : Comparator<Map.Entry<String, T>> {
    override fun compare(o1: Map.Entry<String, T>, o2: Map.Entry<String, T>): Int =
        compareValues(o1.key, o2.key)
}
