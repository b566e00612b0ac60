/*
 * Disposal hook for a conversation effect: when the target is a club, it tells the session to stop
 * observing.
 */
package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult
import com.garrelia.core.readers.MessageTarget

internal class ReaderDisposable(
    private val target: MessageTarget,
    private val session: ReadersSession,
) : DisposableEffectResult {
    override fun dispose() {
        if (target is MessageTarget.Club) session.setObserving(false)
    }
}
