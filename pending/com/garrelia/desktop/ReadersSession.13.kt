package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.garrelia.core.readers.ClubPost
import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.ReadersChatLimits
import com.garrelia.core.readers.ReadersClient
import com.garrelia.core.readers.ReadersClub
import com.garrelia.core.readers.ReadersMessage

// This file shows part of the ReadersSession class: its calls that react to,
// vote on, fetch and search messages, clubs and chat limits through the client.
// Members used here that the rest of the class declares:
//   var user: ReadersUser?
//   val messageStore: MessageStore2
//   private suspend fun <T> runOnIo(block: suspend () -> T): T?
//   private suspend fun <T> runOnMain(block: suspend () -> T): T?
class ReadersSession(
    val baseUrl: String,
    val sealKey: String,
    private val settings: ReadersPreferences = ReadersPreferences(),
    cookieStore: ReadersCookieStore = ReadersCookieStore(settings),
) {

    val cookieStore: ReadersCookieStore = cookieStore

    val client: ReadersClient = ReadersClient(cookieStore, sealKey, baseUrl)

    private val pendingAction: MutableState<Intent?> = mutableStateOf(null)

    companion object

    suspend fun reactToMessage(
        message: ReadersMessage,
        reaction: Int
    ): Boolean =
        runOnIo { client.reactToMessage(message.id, reaction) } != null

    suspend fun voteOnMessage(
        message: ReadersMessage,
        reaction: Int
    ): Boolean {
        // A null from runOnIo returns false here, before the local message store is touched.
        runOnIo { client.voteOnMessage(message.id, reaction) } ?: return false
        // Mirror the accepted vote in the local message store.
        runOnMain { messageStore.update(message.id, MessageTarget.ById(reaction)) }
        return true
    }

    suspend fun fetchClub(id: Int): ReadersClub? =
        runCatching {
            client.getClub(id)
        }.getOrNull()

    suspend fun fetchChatLimits(limit: Int? = null): ReadersChatLimits? =
        runCatching {
            client.getChatLimits(limit)
        }.getOrNull()

    suspend fun fetchReactions(
        fingerprint: String,
        includeMine: Boolean,
        clubId: Int
    ): List<ClubPost.Reaction>? =
        runOnIo { client.fetchReactions(fingerprint, includeMine, clubId) }

    suspend fun searchClubs(query: String): List<ReadersClub> =
        runOnIo { client.discoverClubs(query) } ?: emptyList()

    val isSuperuser: Boolean get() =
        user?.superuser == true
}
