/*
 * Keeps one indexed book's catalogue fields and passage count; indexedAt defaults to the moment of
 * construction.
 */
package com.garrelia.core.search

// A book in the text index.
data class TextIndexEntry(
    val key: String,
    val library: String,
    val title: String,
    val author: String,
    val format: String,
    val stamp: String,
    val passages: Int = 0,
    val indexedAt: Long = System.currentTimeMillis(),
) {
    /**
     * The prefix check is case-sensitive, so only a stamp beginning exactly with "stale|" marks
     * the entry stale.
     */
    val isStale: Boolean get() = stamp.startsWith("stale|")
}
