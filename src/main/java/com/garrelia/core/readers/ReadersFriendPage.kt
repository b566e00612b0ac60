package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * A friend's page: their books, wanted books, reviews and the friend themself.
 * Every field has a default, so any of them may be missing from the input.
 */
@Serializable
data class ReadersFriendPage(
    val books: List<ReadersBook> = emptyList(),
    val wants: List<ReadersBook> = emptyList(),
    val reviews: List<ReadersBookReview> = emptyList(),
    val friend: ReadersPerson? = null,
)
