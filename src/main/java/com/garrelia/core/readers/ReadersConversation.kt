package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * One direct-message conversation in the list: the friend, the last message, the last one
 * written in it, and how many are unread. Only the friend is required when decoding.
 */
@Serializable
data class ReadersConversation(
    val friend: ReadersPerson,
    val last: ReadersMessage? = null,
    val written: ReadersMessage? = null,
    val unread: Int = 0,
)
