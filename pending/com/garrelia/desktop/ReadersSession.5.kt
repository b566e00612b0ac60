package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.DeviceInfo
import com.garrelia.core.readers.IconCache
import com.garrelia.core.readers.OfflineQuizStore
import com.garrelia.core.readers.ReadersClient
import com.garrelia.core.readers.DeviceApi
import com.garrelia.core.readers.RulesStore

internal class ReadersSession {
    private val settings: ReadersPrefs

    private val sealKey: String

    private val cookieStore: ReadersCookieStore

    private val deviceName: String

    private val savedStore: JsonFileStore<ReadersSaved>
    private val savedState: ReadersSaved

    private val client: ReadersClient
    private val offlineStore: IconCache
    private val quizStore: OfflineQuizStore

    private val rulesStore: RulesStore

    private val signedInState: MutableState<Boolean>

    private val headersState: MutableState<Map<String, String>>

    private val conversationsState: MutableState<*>

    private val friendsState: MutableState<*>

    /** A request the password steps hold until a fresh token lands. */
    private var pendingAction: (suspend () -> Unit)? = null

    /** Called when a heartbeat reports device books. */
    private var onCancel: (() -> Unit)? = null

    /** Sets a new password with the pending code, keeping only the code's digits. */
    suspend fun changePassword(code: String, newPassword: String): Boolean {
        val token = PendingCode ?: return false
        // A null result from the reset ends with false, leaving the held request waiting.
        val (session, user) = runSuspended {
            currentClient.resetPassword(
                token, code.filter { it.isDigit() }, newPassword, UserEmail, HostName, versionParts(),
            )
        } ?: return false
        applyNewPassword(session, user)
        setErrorMessage(Localizer.localize("Your password is changed. Other devices were signed out."))
        refreshUser()
        // The held request runs only after the new session is applied and the user refreshed, so
        // it goes out with the fresh token.
        pendingAction?.invoke()
        return true
    }

    /** Sends a heartbeat and returns the next interval; a failed beat still yields one, signed out gives 60. */
    suspend fun sendHeartbeat() =
        (if (!isLoggedIn) 60 else
            runCatching {
                DeviceApi.sendHeartbeat(
                    client, buildHeaders(), true,
                )
            }.getOrNull().let {
                // A failed beat counts as zero device books, so the callback fires only on a
                // positive count.
                if ((it?.deviceBooks ?: 0) > 0) onCancel?.invoke()
                DeviceInfo.clampInterval(it?.every)
            })

    /** Points the heartbeat at a concrete refresh. */
    fun setRefreshCallback(action: () -> Unit) {
        onCancel = action
    }

    /** Loads icon bytes through the icon cache. */
    suspend fun downloadImage(ratio: Int, id: String) = offlineStore.loadIcon(ratio, id, isLoggedIn)

    suspend fun uploadIcon(bytes: ByteArray?, isMine: Boolean = false) {
        // Null bytes mean shrinking failed; nothing is uploaded.
        if (bytes == null) {
            setErrorMessage(Localizer.localize("That picture could not be made small enough for an icon."))
            return
        }
        val user = runSuspended { currentClient.uploadUserIcon(bytes, isMine) } ?: return
        // The bytes are cached under the user id only when the returned user carries an icon.
        user.icon?.let { offlineStore.saveIcon(user.userId, it, bytes) }
        onUserLoaded(user)
    }

    suspend fun deleteIcon() {
        val user = runSuspended { currentClient.deleteUserIcon() } ?: return
        onUserLoaded(user)
    }

    suspend fun signOut() {
        // Sign-out errors are swallowed so the held action is flushed even when the server call
        // fails.
        runCatching { client.signOut() }
        flushPendingAction()
    }

    suspend fun syncRules() {
        rulesStore.refresh()
    }

    suspend fun syncQuizStore() {
        if (!isLoggedIn) return
        // The log is tagged with the current user's id before it is flushed.
        quizStore.PlayNumber = User?.userId
        quizStore.flushLog(client)
    }

    companion object
}
