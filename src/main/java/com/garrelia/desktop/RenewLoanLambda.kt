/*
 * Keeps one loan and a sync manager so runSuspend can later forward that loan to declineLoan.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.LoanSyncManager
import com.garrelia.core.readers.ReadersLoan
import kotlinx.coroutines.CoroutineScope

class RenewLoanLambda(
    private val syncManager: LoanSyncManager,
    private val loan: ReadersLoan,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        syncManager.declineLoan(loan)
    }
}
