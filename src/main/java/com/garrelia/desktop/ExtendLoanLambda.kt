/*
 * Binds one loan to a sync manager so that, when runSuspend is awaited, the loan is passed to
 * returnLoan.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.LoanSyncManager
import com.garrelia.core.readers.ReadersLoan
import kotlinx.coroutines.CoroutineScope

class ExtendLoanLambda(
    private val syncManager: LoanSyncManager,
    private val loan: ReadersLoan,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        syncManager.returnLoan(loan)
    }
}
