/*
 * Suspend wrapper that passes the loan and the string t to LoanSyncManager.renameBookOf.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.LoanSyncManager
import com.garrelia.core.readers.ReadersLoan

class ReaderLoanStringCoroutine(private val mgr: LoanSyncManager, private val loan: ReadersLoan, private val t: String) {

    suspend fun runSuspend() {
        mgr.renameBookOf(loan, t)
    }
}
