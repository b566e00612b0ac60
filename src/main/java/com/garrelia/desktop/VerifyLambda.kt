/*
 * Requests a code for the email state and, when the session reports success, clears the password
 * and code fields.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class VerifyLambda(
    private val session: ReadersSession,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val code: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val ok = session.requestCode(readEmail(email))
        // On failure every field keeps its text, and the email is not cleared in either case.
        if (ok) {
            setPassword(password, "")
            setCode(code, "")
        }
    }
}
