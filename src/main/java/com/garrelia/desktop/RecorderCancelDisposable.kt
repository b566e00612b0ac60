/*
 * Disposal hook that cancels the voice recorder when its Compose effect leaves composition.
 */
package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult

internal class RecorderCancelDisposable(
    private val recorder: VoiceRecorder,
) : DisposableEffectResult {
    override fun dispose() {
        recorder.cancel()
    }
}
