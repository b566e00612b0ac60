/*
 * Sends the text in code to support.unlockWithCode and empties code only on a
 * RedeemResult.Unlocked result.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.RedeemResult
import kotlinx.coroutines.CoroutineScope

private class PlanFetchJob(private val support: DesktopSupport, private val code: MutableState<String>) : KxJob {
    override suspend fun runSuspend(scope: CoroutineScope) {
        // On any other result the entered text stays.
        if (support.unlockWithCode(code.value) is RedeemResult.Unlocked) code.value = ""
    }
}
