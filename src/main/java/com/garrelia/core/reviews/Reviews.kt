/*
 * Serializable wrapper for a list of reader book reviews; a missing list decodes as empty.
 */
package com.garrelia.core.reviews

import com.garrelia.core.readers.ReadersBookReview
import kotlinx.serialization.Serializable

@Serializable
internal data class Reviews(
    val reviews: List<ReadersBookReview> = emptyList()
)
