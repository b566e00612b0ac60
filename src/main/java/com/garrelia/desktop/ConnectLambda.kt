/*
 * Suspend block that reads the email, password and flag states when run and asks the session for a
 * club with them.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ConnectLambda(
    private val session: ReadersSession,
    private val onDone: () -> Unit,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val flag: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = session.requestClub(readClubEmail(email), readClubPassword(password), readFlag(flag))
        // A null result leaves everything as it is, and onDone does not run.
        if (result != null) onDone()
    }
}
