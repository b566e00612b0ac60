/*
 * Signs up or signs in depending on signUpMode, reading each field when run; the password and
 * confirmation are cleared only when the session reports success.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SubmitFormLambda(
    private val session: ReadersSession,
    private val signUpMode: MutableState<Boolean>,
    private val username: MutableState<String>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val code: MutableState<String>,
    private val confirm: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Sign-up sends the username, email and password, while sign-in sends the email, password
        // and an optional code instead.
        val ok = if (readSignUpMode(signUpMode)) {
            session.signUp(readUsername(username), readEmail(email), readPassword(password))
        } else {
            // A blank code is sent as null
            session.signIn(readEmail(email), readPassword(password), readCode(code).takeIf { it.isNotBlank() })
        }
        // On failure every field keeps its text.
        if (ok) {
            setPassword(password, "")
            setConfirm(confirm, "")
        }
    }
}
