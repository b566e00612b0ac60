/*
 * Signs in again with the email and password held by the DeviceLimit target, passing overrideLimit
 * = true.
 */
package com.garrelia.desktop

import kotlinx.coroutines.CoroutineScope

private class SyncSelectionLambda(
    private val session: ReadersSession,
    private val target: ReadersSession.DeviceLimit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        session.signIn(target.email, target.password, overrideLimit = true)
    }
}
