/*
 * Passes the text held in text, read when the job runs, to support.fetchCheckoutUrl and discards
 * its result.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class PlanRemoveJob(private val support: DesktopSupport, private val text: MutableState<String>) : KxJob {
    override suspend fun runSuspend(scope: CoroutineScope) {
        support.fetchCheckoutUrl(text.value)
    }
}
