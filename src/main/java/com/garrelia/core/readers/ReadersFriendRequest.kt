package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * A friend request between two people; only [id] is required.
 */
@Serializable
data class ReadersFriendRequest(
    val id: Int,
    val from: ReadersPerson? = null,
    val to: ReadersPerson? = null,
    val at: String? = null,
    val origin: String? = null,
    val message: String? = null,
    val book: String? = null,
) {
    /**
     * True only for an exact, case-sensitive "nearby"; a null or missing origin gives false.
     */
    val isNearby: Boolean get() = origin == "nearby"
}
