/*
 * Suspend block that reads the code state when it runs, not when it is built, and hands it to the
 * session's verifyCode.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class DeleteItemLambda(
    private val session: ReadersSession,
    private val code: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        session.verifyCode(readCode(code))
    }
}
