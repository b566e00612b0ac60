/*
 * Calls support.refreshUnlockTicket each time it runs, taking no input.
 */
package com.garrelia.desktop

import kotlinx.coroutines.CoroutineScope

internal class PlanResetJob(private val support: DesktopSupport) : KxJob {
    override suspend fun runSuspend(scope: CoroutineScope) {
        support.refreshUnlockTicket()
    }
}
