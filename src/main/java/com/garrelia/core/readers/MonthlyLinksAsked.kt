package com.garrelia.core.readers

/**
 * ``MonthlyLinksAsked`` is the answer to the monthly links question: whether
 * the links were mailed, and the words that came with it.
 */
data class MonthlyLinksAsked(
    private val mailed: Boolean,
    val words: String,
)
