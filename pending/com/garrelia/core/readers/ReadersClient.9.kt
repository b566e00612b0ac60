package com.garrelia.core.readers

import kotlinx.serialization.Serializable
import okhttp3.OkHttpClient

class ReadersClient {

    private val baseUrl: String

    private val httpClient: OkHttpClient

    companion object

    
    /**
     * Fields missing from the payload take these defaults, so a null list means absent rather than
     * empty.
     */
    @Serializable
    private data class Messages(
        val messages: List<ReadersMessage> = emptyList(),
        val hidden: List<Int>? = null,
        val deleted: List<Int>? = null,
        val recalled: List<Int>? = null,
        val reactions: Map<String, List<ClubPost.Reaction>>? = null,
        val reactionsFrom: Int? = null
    )

    /**
     * Missing reactions decode as an empty list.
     */
    @Serializable
    private data class MessageReactions(
        val reactions: List<ClubPost.Reaction> = emptyList()
    )
}
