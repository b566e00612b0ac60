/*
 * Orders integer indexes by the values they point to in a list, treating null values as 0.
 */
package com.garrelia.core.media

class IndexOrderComparator<T>(private val list: List<kotlin.Int?>) : java.util.Comparator<kotlin.Int> {
    open override fun compare(a: kotlin.Int, b: kotlin.Int): kotlin.Int {
            return kotlin.comparisons.compareValues(list[a] ?: 0, list[b] ?: 0)
        }
}
