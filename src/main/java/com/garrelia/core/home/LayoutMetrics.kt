package com.garrelia.core.home

import kotlin.math.max

object LayoutMetrics {
    /**
     * Upper width cap for a content card: at most 1.5 times [base], and tied
     * to the available width when that is known.
     */
    fun computeWidth(base: Float, available: Float, padding: Float): Float =
        minOf(base * 1.5f, if (available > 0f && available.isFinite()) {
            // Floor keeps positive; the cap keeps it bounded.
            max(200f, available - 270f - padding)
        } else {
            // With zero, negative or non-finite width, only the 1.5× cap applies.
            Float.POSITIVE_INFINITY
        })
}
