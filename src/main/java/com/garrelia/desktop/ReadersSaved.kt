package com.garrelia.desktop

import com.garrelia.core.readers.ReadersClub
import com.garrelia.core.readers.ReadersClubRequest
import com.garrelia.core.readers.ReadersConversation
import com.garrelia.core.readers.ReadersFriends
import com.garrelia.core.readers.ReadersHome
import com.garrelia.core.readers.ReadersUser
import kotlinx.serialization.Serializable

/**
 * Saved snapshot of the Readers social state (user, friends, conversations,
 * clubs, invites, club requests, home). Every field is nullable or defaults to
 * an empty list, so a partial snapshot still deserializes.
 */
@Serializable
data class ReadersSaved(
    val user: ReadersUser? = null,
    val friends: ReadersFriends? = null,
    val conversations: List<ReadersConversation> = emptyList(),
    val clubs: List<ReadersClub> = emptyList(),
    val invites: List<ReadersClub> = emptyList(),
    /** Join requests for clubs. */
    val clubRequests: List<ReadersClubRequest> = emptyList(),
    val home: ReadersHome? = null,
    /** When this snapshot was taken. */
    val at: Long? = null,
)
