/*
 * Holds one loan and its sync manager; runSuspend hands that loan to cancelLoan and suspends until
 * it returns.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.LoanSyncManager
import com.garrelia.core.readers.ReadersLoan
import kotlinx.coroutines.CoroutineScope

class CheckLoanLambda(
    private val syncManager: LoanSyncManager,
    private val loan: ReadersLoan,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        syncManager.cancelLoan(loan)
    }
}
