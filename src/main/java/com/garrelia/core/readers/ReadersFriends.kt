/*
 * Serializable value grouping friends with incoming and outgoing friend requests.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * Absent fields decode as empty lists through the defaults.
 */
@Serializable
data class ReadersFriends(
    val friends: List<ReadersPerson> = emptyList(),
    val incoming: List<ReadersFriendRequest> = emptyList(),
    val outgoing: List<ReadersFriendRequest> = emptyList(),
)
