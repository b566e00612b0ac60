/*
 * Passes the current text of subject to support.redeemGiftCode when the job runs, and ignores the
 * result.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PlanLoadJob(private val support: DesktopSupport, private val subject: MutableState<String>) : KxJob {
    override suspend fun runSuspend(scope: CoroutineScope) {
        support.redeemGiftCode(subject.value)
    }
}
