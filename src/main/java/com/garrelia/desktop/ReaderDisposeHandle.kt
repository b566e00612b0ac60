/*
 * A Compose disposal result that stops the transfer held in the shared state when its effect is
 * disposed.
 */
package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.DirectTransfer

class ReaderDisposeHandle(
    private val transferState: MutableState<DirectTransfer?>
) : DisposableEffectResult {
    override fun dispose() {
        // The state is read at disposal time, and null leaves nothing to stop.
        transferState.value?.stop()
    }
}
