package com.garrelia.core.model

import kotlinx.serialization.Serializable

/**
 * Fields missing from stored data fall back to these defaults, so a missing updatedAt becomes the
 * decoding time.
 */
@Serializable
data class ReadingProgress(
    /** Page index at the time of saving. */
    val page: Int = 0,
    /** Scroll offset inside the page / content. */
    val scroll: Double = 0.0,
    /** Whole-book progress, when known. */
    val fraction: Double? = null,
    /** Epoch millis of the last update. */
    val updatedAt: Long = System.currentTimeMillis(),
) {
    companion object
}
