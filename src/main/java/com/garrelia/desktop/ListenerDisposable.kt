/*
 * When the Compose effect is disposed, this tells the loan manager to resume downloads for the
 * target.
 */
package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult
import com.garrelia.core.readers.LoanSyncManager
import com.garrelia.core.readers.MessageTarget

class LoanDownloadsDisposable(
    private val manager: LoanSyncManager,
    private val target: MessageTarget,
) : DisposableEffectResult {
    override fun dispose() {
        // The cast throws if the target is not a Friend.
        manager.resumeDownloads((target as MessageTarget.Friend).id)
    }
}
