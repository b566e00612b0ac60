/*
 * Suspend block that only asks the session to resend the code.
 */
package com.garrelia.desktop

import kotlinx.coroutines.CoroutineScope

internal class RefreshLambda(
    private val session: ReadersSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        session.resendCode()
    }
}
