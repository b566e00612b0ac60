/*
 * Pairs a manager with one NotSent entry; calling the suspending method resends that entry through
 * the manager, returning Unit.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.DeviceSendManager
import kotlinx.coroutines.CoroutineScope

private class TransferRequestLambda(
    private val manager: DeviceSendManager,
    private val notSent: DeviceSendManager.NotSent,
) {
    suspend fun runSuspend(scope: CoroutineScope): Unit = with(scope) {
        manager.resendNotSent(notSent)
    }
}
