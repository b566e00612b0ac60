/*
 * Passes a borrowed book's loanID to returnBookById on the loan manager's loans.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.BorrowedBook
import kotlinx.coroutines.CoroutineScope

class ReturnBookLambda(
    private val loanManager: LoanManager,
    private val book: BorrowedBook,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        loanManager.loans.returnBookById(book.loanID)
    }
}
