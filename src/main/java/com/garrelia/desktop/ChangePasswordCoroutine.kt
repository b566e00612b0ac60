/*
 * Sends the login and password from Compose state to the session; a true result sets a localized
 * status message and drops the dispatcher's last item.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.localization.Localizer
import kotlinx.coroutines.CoroutineScope

internal class ChangePasswordCoroutine(
    private val session: ReadersSession,
    private val library: LibraryController,
    private val dispatcher: ActionDispatcher,
    private val login: MutableState<String>,
    private val password: MutableState<String>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The values are read at invocation, so the text current at that moment is sent.
        val result = session.submitCredentials(login.value, password.value)
        // Only report and close once the change has succeeded.
        if (result) {
            library.statusMessage = Localizer.localize("Your password is changed. Other devices were signed out.")
            dispatcher.removeLastItem()
        }
    }
}
