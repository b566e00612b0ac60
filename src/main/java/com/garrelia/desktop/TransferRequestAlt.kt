/*
 * Holds a manager and one NotSent entry, and its suspending method asks the manager to resend that
 * entry.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.DeviceSendManager
import kotlinx.coroutines.CoroutineScope

private class TransferRequestAlt(
    private val manager: DeviceSendManager,
    private val notSent: DeviceSendManager.NotSent,
) {
    suspend fun runSuspend(scope: CoroutineScope): Unit = with(scope) {
        manager.resendNotSent(notSent)
    }
}
