package com.garrelia.core.client

import kotlinx.serialization.Serializable

/**
 * Library-wide counts. Every field defaults to 0.
 */
@Serializable
data class LibraryStats(
    val books: Int = 0,
    val authors: Int = 0,
    val categories: Int = 0,
    val series: Int = 0,
) {
    /**
     * An empty companion object lets extension functions be declared on LibraryStats.Companion.
     */
    public companion object
}
