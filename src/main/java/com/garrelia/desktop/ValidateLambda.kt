/*
 * Requests a code for a plain string fixed at construction, not a value read from Compose state.
 */
package com.garrelia.desktop

import kotlinx.coroutines.CoroutineScope

internal class ValidateLambda(
    private val session: ReadersSession,
    private val code: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        session.requestCode(code)
    }
}
