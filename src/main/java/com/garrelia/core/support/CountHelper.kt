package com.garrelia.core.support

/**
 * Small counting arithmetic.
 */
object CountHelper {

    /** Returns `value` plus one. */
    fun increment(value: Int): Int = value + 1

    /**
     * The number of distinct items in `items` plus `bonus`.
     */
    fun countDistinct(items: List<String>, bonus: Int): Int = items.toSet().size + bonus
}
