package com.garrelia.core.store

/**
 * Ordering helpers for lists arranged by a saved list of ids. They are pure
 * functions.
 */
object ItemOrdering {

    /**
     * Items sorted by their position in the saved `priority` list of ids;
     * items absent from it keep their relative order and sort after every
     * prioritised item.
     *
     * @param id yields the stored id for an item.
     */
    fun <T> sortByPriority(items: List<T>, priority: List<String>, id: (T) -> String): List<T> {
        // putIfAbsent keeps the FIRST occurrence of a repeated id.
        val rank = HashMap<String, Int>()
        priority.forEachIndexed { i, k -> rank.putIfAbsent(k, i) }
        // Unranked items get priority.size + their index, so they follow every ranked item in
        // input order. Equal ranks from repeated ids keep input order because the sort is stable.
        fun rankOf(p: IndexedValue<T>): Int = rank[id(p.value)] ?: (priority.size + p.index)
        return items.withIndex().sortedWith { a, b -> compareValues(rankOf(a), rankOf(b)) }.map { it.value }
    }

    /**
     * Moves the entries of [order] at the [selected] indices, in index order,
     * to the front, just behind the unselected entries among the first
     * [promotedCount] positions.
     */
    fun moveSelectedToFront(order: List<String>, selected: Set<Int>, promotedCount: Int): List<String> {
        val sel = selected.sorted().map { order[it] }
        val boost = order.take(promotedCount).count { it !in sel }
        val out = order.filter { it !in sel }.toMutableList()
        // Example: order [a,b,c,d], selected {3}, promotedCount 2 gives boost 2, so the result is
        // [a,b,d,c]. minOf keeps the insert index within the list.
        out.addAll(minOf(boost, out.size), sel)
        return out
    }
}
