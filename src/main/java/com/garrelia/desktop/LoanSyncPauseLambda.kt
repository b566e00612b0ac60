/*
 * Syncs loans first, then pauses downloads for the target's id after the sync call has returned.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.LoanSyncManager
import com.garrelia.core.readers.MessageTarget
import kotlinx.coroutines.CoroutineScope

private class LoanSyncPauseLambda(
    private val manager: LoanSyncManager,
    private val target: MessageTarget,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        manager.syncLoans()
        // Any target other than MessageTarget.Friend throws ClassCastException here, after the
        // sync has already run.
        manager.pauseDownloads((target as MessageTarget.Friend).id)
    }
}
