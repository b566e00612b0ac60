package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when fields are absent; missing lists become
 * empty or null.
 */
@Serializable
data class ReadersBook(
    val key: String = "",
    val title: String = "",
    val authors: List<String> = emptyList(),
    val cover: String? = null,
    val readAt: String? = null,
    val work: String? = null,
    val readers: List<ReadersReader>? = null,
    val count: Int? = null,
    val rating: Double? = null,
    val reviews: List<ReadersBookReview>? = null
) {
    // Falls back to a key built from the title and authors when no work id is set.
    val resolveWork: String
        get() = work ?: BookKeyBuilder.buildKey(title, authors)
}
