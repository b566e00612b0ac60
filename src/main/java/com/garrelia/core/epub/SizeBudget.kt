package com.garrelia.core.epub

/**
 * Accumulates expanded output size across sheets and fails once the
 * limit is reached.
 */
class SizeBudget(private val limit: Int = 16000000) {
    /**
     * Long, so summing many Int sizes cannot overflow before the check.
     */
    private var used: Long = 0

    val isExhausted: Boolean get() = used >= limit

    fun consume(bytes: Int) {
        used += bytes
        if (used >= limit) throw XmlElementHandler.ElementLimitException()
    }
}
