/*
 * Orders string map entries by value.
 */
package com.garrelia.desktop

internal class EntryValueComparator(private val key: String) : Comparator<Map.Entry<String, String>> {
    override fun compare(a: Map.Entry<String, String>, b: Map.Entry<String, String>): Int {
        // The entry whose key matches counts as empty, so it sorts ahead of any non-empty value.
        val left = if (a.key == key) "" else a.value
        val right = if (b.key == key) "" else b.value
        return compareValues(left, right)
    }
}
