package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.home.ActivityLogStore
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.ApiException
import com.garrelia.core.readers.ReadersUser

/** Readers account state and the actions around signing in. */
class ReadersSession {
    private val settings = ReadersPreferences()
    private val offlineStore = OfflineQuizStore()

    var token by mutableStateOf(settings.token)
        private set
    var user by mutableStateOf<ReadersUser?>(null)
        private set
    /** Email address still waiting for verification. */
    var pendingVerificationEmail by mutableStateOf<String?>(null)
        private set
    /** Device limit reached during sign-in, with the credentials to retry. */
    var deviceLimit by mutableStateOf<ReadersDeviceLimit?>(null)
    var activityLog by mutableStateOf(ActivityLogStore())
        private set
    /** Reading-club requests received from the server. */
    var clubRequests by mutableStateOf<List<ReadersClubRequest>>(emptyList())
        private set
    var errorMessage by mutableStateOf<String?>(null)
    var isSyncing by mutableStateOf(false)
        private set

    /** Runs after a successful sign-in, once the session has been refreshed. */
    private var onSignedIn: (suspend () -> Unit)? = null

    suspend fun resendCode() {
        // Nothing is sent when no email is waiting for verification.
        val email = pendingVerificationEmail ?: return
        runSuspended { client.resendCode(email) }
            ?.let { errorMessage = Localizer.localize("A new code was sent to %1\$@.", email) }
    }

    suspend fun signIn(email: String, code: String, deviceName: String? = null, trustDevice: Boolean = false): Boolean {
        isSyncing = true
        try {
            // A blank or whitespace-only device name is sent as null.
            val session = client.signIn(
                email.trim(),
                code,
                deviceId(),
                deviceLabel(),
                deviceName?.trim()?.takeIf { it.isNotEmpty() },
                trustDevice,
                headers()
            )
            completeSignIn(session.first, session.second)
        } catch (error: ApiException) {
            when (error.code) {
                "device_unconfirmed" -> {
                    deviceConfirmationPending = true
                    errorMessage = error.message
                }
                "unverified" -> {
                    // Stored trimmed so resendCode sends the same address the server saw.
                    pendingVerificationEmail = email.trim()
                    errorMessage = error.message
                }
                "too_many_devices" -> {
                    deviceConfirmationPending = false
                    // Keeps the trimmed email and the code so sign-in can be retried once a device
                    // is freed. No errorMessage is set for this case.
                    deviceLimit = ReadersDeviceLimit(error.message, email.trim(), code)
                }
                else -> errorMessage = error.message
            }
            return false
        } catch (error: Exception) {
            errorMessage = error.message
            return false
        } finally {
            // Cleared before refresh, so the syncing flag covers only the sign-in request.
            isSyncing = false
        }
        // Runs only after sign-in succeeded, since every failure path returns above. Errors thrown
        // by refresh or onSignedIn are not caught here.
        refresh()
        onSignedIn?.invoke()
        return true
    }

    /** Asks the server to send a verification code to this account. */
    suspend fun requestCode(email: String): Boolean {
        val clean = email.trim()
        // Returns false when runSuspended yields null. The message does not reveal whether the
        // account exists.
        return runSuspended { client.forgotPassword(clean) }?.let {
            passwordResetEmail = clean // the code now waits in their inbox
            errorMessage = Localizer.localize("If %1\$@ has an account, a code is on its way there.", clean)
            true
        } ?: false
    }

    /** Clears an in-flight verification or device-confirmation prompt. */
    fun clearPendingState() {
        pendingVerificationEmail = null
        deviceConfirmationPending = false
    }
}
