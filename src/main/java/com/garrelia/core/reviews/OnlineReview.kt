package com.garrelia.core.reviews

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so serialized input may omit them. textPreview and isLongText
 * have no backing fields: they are recomputed on every access and never serialized.
 */
@Serializable
data class OnlineReview(
    val id: String,             // Unique identifier
    val author: String,         // Reviewer name
    val title: String? = null,  // Review title (if available)
    val text: String,           // Full review text
    val rating: Int? = null,    // Numeric rating
    val date: Long? = null,     // Review date
    val source: String,         // Where the review came from
    val url: String? = null     // Link to full review
) {
    /**
     * Returns a shortened text excerpt using the shared TextExcerpter logic.
     */
    val textPreview: String
        get() = TextExcerpter.excerpt(text)

    /**
     * True when the shared TextExcerpter count of the text exceeds 100.
     */
    val isLongText: Boolean
        get() = TextExcerpter.countWords(text) > 100

}
