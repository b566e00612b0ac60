/*
 * Runs support.loadDashboard once per run, with no input and no result handling.
 */
package com.garrelia.desktop

import kotlinx.coroutines.CoroutineScope

private class PlanRefreshJob(private val support: DesktopSupport) : KxJob {
    override suspend fun runSuspend(scope: CoroutineScope) {
        support.loadDashboard()
    }
}
