/*
 * Builds shelf orderings: moving one key to the front, and listing recent books with opened ones
 * first.
 */
package com.garrelia.core.home

import kotlin.math.max

object ShelfOrder {

    /**
     * The list minus removes only the first occurrence of value before it is prepended.
     */
    fun moveToFront(order: List<String>, value: String): List<String> =
        listOf(value) + (order - value)

    fun <B : Any> buildRecentList(
        finished: Map<String, Long>,
        opened: List<String>,
        resolve: (String) -> B?,
        muted: (B) -> Boolean,
        floor: Int
    ): List<B> {
        val fromOpened = opened.mapNotNull(resolve)
        val extras = finished.entries
            .filterNot { opened.contains(it.key) }
            .sortedByDescending { it.value }
            .mapNotNull { resolve(it.key) }
            .filterNot(muted)
        val all = fromOpened + extras
        // Opened books are never cut. For example, a floor of 5 with 2 opened books and 4 extras
        // keeps 5.
        return all.take(max(floor, fromOpened.size))
    }
}
