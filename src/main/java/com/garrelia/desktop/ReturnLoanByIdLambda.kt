/*
 * Forwards only the id of one loan, not the loan itself, to the sync manager's returnBookById.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.LoanSyncManager
import com.garrelia.core.readers.ReadersLoan
import kotlinx.coroutines.CoroutineScope

class ReturnLoanByIdLambda(
    private val syncManager: LoanSyncManager,
    private val loan: ReadersLoan,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        syncManager.returnBookById(loan.id)
    }
}
