/*
 * Fetches the URI linked to one loan and opens it through the Compose UriHandler.
 */
package com.garrelia.desktop

import androidx.compose.ui.platform.UriHandler
import com.garrelia.core.readers.LoanSyncManager
import com.garrelia.core.readers.ReadersLoan
import kotlinx.coroutines.CoroutineScope

class OpenLoanUriLambda(
    private val syncManager: LoanSyncManager,
    private val loan: ReadersLoan,
    private val handler: UriHandler,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // A null result skips opening, and runCatching swallows any failure from openUri so it
        // never reaches the caller.
        syncManager.fetchLinkedFile(loan)?.let { uri -> runCatching { handler.openUri(uri) } }
    }
}
