/*
 * Wraps one suspend call that accepts the given loan through LoanSyncManager.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.LoanSyncManager
import com.garrelia.core.readers.ReadersLoan

class AcceptLoanCoroutine(private val mgr: LoanSyncManager, private val loan: ReadersLoan) {

    suspend fun runSuspend() {
        mgr.acceptLoan(loan)
    }
}
