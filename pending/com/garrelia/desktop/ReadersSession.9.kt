package com.garrelia.desktop

import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.IconCache
import com.garrelia.core.readers.ReadersClient
import com.garrelia.core.readers.ReadersProfile
import com.garrelia.core.readers.ReadersUser

// The account calls of the ReadersSession class: changing the address and password,
// confirming an address, fetching a profile and sending a friend request.
// These members are declared in the rest of the class and are used here:
// fun onUserLoaded(user: ReadersUser)
// fun setUnlockKey(text: String)
// suspend fun refreshSocial()
// private fun runPendingAction()
// private suspend fun <T> runWith(block: suspend () -> T): T?
class ReadersSession() {
    private val settings: ReadersPreferences
    private val sealKey: String?
    private val cookieStore: ReadersCookieStore?
    private val databasePath: String
    private val offlineStore: IconCache?
    private val savedStore: JsonFileStore<ReadersSaved>?

    private val savedState: ReadersSaved

    val client: ReadersClient

    private var pendingAction: (suspend () -> Unit)? = null

    /** Changes the address and tells the person the new one. */
    suspend fun changeAddress(address: String): Boolean {
        val user = runWith { client.confirmEmail(address.trim()) } ?: return false
        onUserLoaded(user)
        // The message shows user.email from the reply, not the typed address.
        setUnlockKey(Localizer.localize("Your address is now %1\$@. Sign in with it from now on. Your books, friends, clubs and messages all stay with your account.", user.email))
        return true
    }

    suspend fun submitCredentials(oldPassword: String, newPassword: String): Boolean {
        // Success means runWith gave a non-null result.
        return runWith { client.changePassword(oldPassword, newPassword) } != null
    }

    /**
     * Confirms a password by having the server refuse or accept it, and then goes on to whatever the person was
     * waiting to do.
     */
    suspend fun confirmAddress(password: String): Boolean {
        // A null result returns false before runPendingAction, so the waiting action runs only
        // after a non-null reply.
        runWith { client.deleteAccount(password) } ?: return false
        runPendingAction()
        return true
    }

    /**
     * Every Throwable is caught here, CancellationException included, so a failed or cancelled
     * fetch gives null instead of propagating.
     */
    suspend fun fetchProfile(id: Int): ReadersProfile? = try {
        client.getProfile(id)
    } catch (_: Throwable) {
        null
    }

    suspend fun requestFriend(address: String): Boolean {
        val name = address.trim()
        // A null from runWith means the call failed and skips the message and refresh; true shows
        // the friends message, false the request-sent one.
        val added = runWith { client.sendFriendRequestByName(name) } ?: return false
        setUnlockKey(if (added) {
            Localizer.localize("You and %1\$@ are friends now.", name)
        } else {
            Localizer.localize("Asked. If someone has an account with %1\$@, they will see your request.", name)
        })
        refreshSocial()
        return true
    }

    companion object
}
