/*
 * Finishes a loan after a direct transfer. When the transfer saved a file, that file is imported
 * and linked to the loan. Otherwise it falls back to a full loan sync.
 */
package com.garrelia.core.readers

import kotlinx.coroutines.CoroutineScope

internal class TransferLoanJob(
    private val transfer: DirectTransfer,
    private val loanSync: LoanSyncManager,
    private val loan: ReadersLoan
) {
    suspend fun runIn(scope: CoroutineScope) {
        val file = transfer.savedFile
        if (file != null) {
            loanSync.importLinkedFile(file, loan)
            return
        }
        loanSync.syncLoans()
    }
}
