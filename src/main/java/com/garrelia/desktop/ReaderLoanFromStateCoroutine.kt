/*
 * Suspends while accepting the loan through the loans object held by LoanManager.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.ReadersLoan

class ReaderLoanFromStateCoroutine(private val loanManager: LoanManager, private val loan: ReadersLoan) {

    suspend fun runSuspend() {
        loanManager.loans.acceptLoan(loan)
    }
}
