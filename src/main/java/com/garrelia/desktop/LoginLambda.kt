/*
 * Changes the password from the code and new-password states; all three fields are emptied only on
 * success.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class LoginLambda(
    private val session: ReadersSession,
    private val code: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val confirmNewPassword: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val ok = session.changePassword(readCode(code), readNewPassword(newPassword))
        if (ok) {
            setCode(code, "")
            setNewPassword(newPassword, "")
            // The confirmation field is never passed to the session; it is only cleared here with
            // the other two.
            setConfirmNewPassword(confirmNewPassword, "")
        }
    }
}
