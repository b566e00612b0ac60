package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.NoticePoller
import com.garrelia.core.readers.ApiException
import com.garrelia.core.readers.ReadersClient
import com.garrelia.core.readers.ReadersNotice
import com.garrelia.core.readers.ReadersNotifications
import java.util.concurrent.CancellationException

internal class ReadersSession {
    val client: ReadersClient

    private val noticePoller: NoticePoller

    // Runs once after a successful sign-in.
    private var pendingAction2: (suspend () -> Unit)? = null

    var notifications: ReadersNotifications? by mutableStateOf<ReadersNotifications?>(null)
        private set

    suspend fun refreshNotifications() {
        // When signed out, no request is made and the last notifications stay in place.
        if (!isLoggedIn()) return
        runGuarded { client.notificationSettings() }?.let { notifications = it }
    }

    suspend fun acknowledgeNotifications(updated: ReadersNotifications) {
        // Shown at once. If the update fails, the local value stays as updated; otherwise the
        // server's reply replaces it.
        notifications = updated
        runSafely { client.updateNotificationSettings(updated) }?.let { notifications = it }
    }

    suspend fun loadNotices(): List<ReadersNotice> {
        val user = getUser() ?: return emptyList()
        if (!isLoggedIn()) return emptyList()
        return try {
            noticePoller.fetchNotices(client, user.userId)
        } catch (e: ApiException) {
            // An unauthorized session is handled here, but the caller still gets an empty list.
            if (e.isUnauthorized) handleUnauthorized()
            emptyList()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun submitSignupCode(name: String, email: String, password: String): Boolean {
        val registered = runSafely { client.register(email.trim(), password, name.trim()) }
        if (registered != null) {
            setErrorMessage(email.trim())
            setUnlockKey(Localizer.localize("A six-digit code was mailed to %1\$@. It works for 30 minutes.", email.trim()))
        }
        return registered != null
    }

    suspend fun signIn(code: String): Boolean {
        // Needs the value stored by submitSignupCode; without it, no request is made.
        val email = getErrorMessage() ?: return false
        val result = runSafely { client.resetPassword(email, code.trim(), getUserEmail(), getLazyHostName(), getRatingsMap()) }
            ?: return false
        storeUser(result.first, result.second)
        refreshUser2()
        // Runs only after storeUser and refreshUser2 have finished.
        pendingAction2?.invoke()
        return true
    }

    companion object
}
