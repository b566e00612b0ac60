/*
 * Reads form fields held in MutableState values and sends them to one of two addLibrary overloads,
 * picked by libraryType. The returned string goes into error, with null meaning success. reading
 * is then set to false either way, and the entered fields are cleared only on success, so a failed
 * attempt leaves the input in place.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.client.ConnectionSecurity
import com.garrelia.core.storage.OpdsStorage
import com.garrelia.core.storage.FtpDrive
import com.garrelia.core.storage.StorageLibrary
import kotlinx.coroutines.CoroutineScope

/** Adds a library: a cloud library from the cloud session, or another type from its address and credentials. */
internal class StorageConnectJob(
    private val appState: AppState,
    private val cloudSession: CloudSessionState,
    private val libraryType: MutableState<StorageLibrary.StorageType>,
    private val location: MutableState<String>,
    private val error: MutableState<String?>,
    private val reading: MutableState<Boolean>,
    private val opdsType: MutableState<OpdsStorage.Kind>,
    private val address: MutableState<String>,
    private val user: MutableState<String>,
    private val password: MutableState<String>,
    private val security: MutableState<ConnectionSecurity>,
    private val encryption: MutableState<FtpDrive.Encryption>
) : KxJob {
    override suspend fun runSuspend(scope: CoroutineScope) {
        // The cloud path ignores address, credentials, security and encryption, and returns early
        // so the code below is skipped.
        if (libraryType.value == StorageLibrary.StorageType.cloud) {
            error.value = addLibrary(appState, cloudSession.provider, cloudSession.tokens, cloudSession.account, cloudSession.text, location.value)
            reading.value = false
            // cloudSession.clear() runs only after success, so a failed add keeps the session
            // values.
            if (error.value == null) { location.value = ""; cloudSession.clear() }
            return
        }
        // Kavita libraries are added without user and password
        val isKavita = libraryType.value == StorageLibrary.StorageType.opds && opdsType.value == OpdsStorage.Kind.kavita
        // opdsType is passed only for opds libraries and null for any other type; for example, an
        // opds Kavita entry sends empty user and password.
        error.value = addLibrary(
            appState, libraryType.value, location.value, address.value,
            if (isKavita) "" else user.value, if (isKavita) "" else password.value, security.value, encryption.value,
            if (libraryType.value == StorageLibrary.StorageType.opds) opdsType.value else null
        )
        reading.value = false
        if (error.value == null) { location.value = ""; address.value = ""; user.value = ""; password.value = "" }
    }
}
