package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult

private class SessionDisposable2(
    private val recorder: VoiceRecorder,
) : DisposableEffectResult {
    override fun dispose() {
        // The recorder is cancelled whenever this effect leaves the composition.
        recorder.cancel()
    }
}
