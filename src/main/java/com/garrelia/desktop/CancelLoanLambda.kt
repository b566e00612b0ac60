/*
 * Wraps one loan and a sync manager so a later suspend call can pass that loan to handleAccepted.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.LoanSyncManager
import com.garrelia.core.readers.ReadersLoan
import kotlinx.coroutines.CoroutineScope

class CancelLoanLambda(
    private val syncManager: LoanSyncManager,
    private val loan: ReadersLoan,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        syncManager.handleAccepted(loan)
    }
}
