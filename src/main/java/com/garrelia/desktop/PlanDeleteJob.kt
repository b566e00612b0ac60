/*
 * Passes the text held in label to support.unlockWithTicket and calls onSuccess only when that
 * returns RedeemResult.Unlocked.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.RedeemResult
import kotlinx.coroutines.CoroutineScope

private class PlanDeleteJob(
    private val support: DesktopSupport,
    private val onSuccess: () -> Unit,
    private val label: MutableState<String>,
) : KxJob {
    override suspend fun runSuspend(scope: CoroutineScope) {
        // Any other result calls nothing, and label is read when the job runs.
        if (support.unlockWithTicket(label.value) is RedeemResult.Unlocked) onSuccess()
    }
}
