package com.garrelia.core.model

import kotlin.ranges.coerceIn

/** Pure reading-progress helpers. */
object ReadingProgressMath {

    /**
     * Display-time reading progress for a book: the spine [index] out of [total]
     * plus the progress within the current item, taken from the first available
     * of:
     *
     * 1. [fraction] — a 0..1 fraction within the item.
     * 2. **per-page** — (page+1)/pageCount.
     * 3. [fallback] — used only for single-item books; otherwise the item counts
     *    as complete.
     */
    fun progressFraction(
        index: Int,
        total: Int,
        page: Int? = null,
        pageCount: Int? = null,
        fallback: Double = 0.0,
        fraction: Double? = null,
    ): Double {
        // Clamped so a zero or negative total never divides by zero.
        val n = maxOf(total, 1)
        val lastIndex = n - 1
        val perPage: Double = if (page != null && pageCount != null && pageCount > 0) {
            (minOf(page + 1, pageCount)).toDouble() / pageCount
        } else if (n == 1) {
            fallback.coerceIn(0.0, 1.0)
        } else {
            1.0
        }
        // A fraction wins over page data even when both are given.
        val within = if (fraction != null) fraction.coerceIn(0.0, 1.0) else perPage
        // Example: index 2 of 4, page 4 of 10 gives (2 + 0.5) / 4 = 0.625.
        return ((minOf(index, lastIndex) + within) / n).coerceIn(0.0, 1.0)
    }
}
