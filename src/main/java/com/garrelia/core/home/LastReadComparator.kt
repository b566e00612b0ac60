/*
 * Orders keys newest-finished first; keys without a finish time count as zero.
 */
package com.garrelia.core.home

class LastReadComparator(private val log: ReadingLog) : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        compareValues(log.finished[b] ?: 0L, log.finished[a] ?: 0L)
}
