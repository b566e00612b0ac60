package com.garrelia.core.readers

/**
 * ``RefundLinksAsked`` is the answer to the refund links question: whether
 * the links were mailed, and the words that came with it.
 */
data class RefundLinksAsked(
    private val mailed: Boolean,
    val words: String,
)
