/*
 * Suspend wrapper that returns the given loan through LoanSyncManager.returnLoan.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.LoanSyncManager
import com.garrelia.core.readers.ReadersLoan

class ReturnLoanCoroutine(private val mgr: LoanSyncManager, private val loan: ReadersLoan) {

    suspend fun runSuspend() {
        mgr.returnLoan(loan)
    }
}
