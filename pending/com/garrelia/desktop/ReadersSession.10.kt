package com.garrelia.desktop

import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.IconCache
import com.garrelia.core.readers.ReadersClient
import com.garrelia.core.readers.ReadersPerson
import java.io.File

class ReadersSession(
    private val settings: ReadersPreferences = ReadersPreferences(),
    private val sealKey: String? = null,
) {
    private val cookieStore = ReadersCookieStore(
        baseDir = File(settings.configDir, "server"),
        label = "readers",
        sealKey = sealKey,
    )
    private val serverUrl: String = ""

    private val savedState = ReadersSaved(settings) { sealKey }

    private val icons: IconCache = IconCache(
        store = IconCache.store { key -> savedState.file("icon-$key") },
        decode = { IconCache.decodeHashed(it) },
    )
    val client: ReadersClient =
        ReadersClient(ReadersHttp(cookieStore), iconCache = icons)

    suspend fun requestFriendship(
        person: ReadersPerson,
        message: String,
        privateMessage: String,
        includeUrl: Boolean,
        allowPrivateReply: Boolean,
    ): Boolean {
        // A null result from runOnIo returns false before any message or refresh; otherwise
        // accepted chooses between the two messages.
        val accepted = runOnIo {
            client.sendFriendRequest(
                person.id, message, privateMessage, includeUrl, allowPrivateReply
            )
        } ?: return false
        setUnlockKey(
            if (accepted) Localizer.localize("You and %1\$@ are friends now.", arrayOf<Any?>(person.name))
            else Localizer.localize("Asked %1\$@ to be friends.", arrayOf<Any?>(person.name))
        )
        refreshSocial()
        return true
    }

    suspend fun setFriendship(person: ReadersPerson, allowPrivateReply: Boolean) {
        // Update the list right away; reload it from the server if the call gave no result.
        val current = friends
        // With no friends list loaded, no local edit is made and only the server call runs.
        if (current != null) {
            setFriends(
                current.copy(
                    friends = current.friends.map {
                        // Only the entry whose id matches changes; all other friends are kept
                        // unchanged.
                        if (it.id == person.id) it.copy(allowPrivateReply = allowPrivateReply) else it
                    },
                )
            )
        }
        // A non-null result keeps the local edit as it stands without a reload.
        if (runOnIo { client.setAllowPrivateReply(person.id, allowPrivateReply) } != null) return
        refreshSocial()
    }

    /** Remove a friend, then refresh the social data and the home view. */
    suspend fun removeFriend(person: ReadersPerson) {
        // The refreshes below run whether or not this call gives a result.
        runOnIo { client.removeFriend(person.id) }
        refreshSocial()
        refreshHome()
    }

    /** Accept an incoming friend request, then refresh. */
    suspend fun acceptInvite(requestId: Int) {
        runOnIo { client.acceptFriendRequest(requestId) }
        refreshSocial()
    }

    /** Reject an incoming friend request, then refresh. */
    suspend fun rejectInvite(requestId: Int) {
        runOnIo { client.declineFriendRequest(requestId) }
        refreshSocial()
    }
}
