package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.garrelia.core.media.PlaybackController

/** On dispose, resets the controller when it has no source, otherwise refreshes the sound. */
class PlayerDisposable(
    private val controller: PlaybackController<*>,
    private val appState: AppState,
    private val state: State<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // state.value is read at dispose time, so the latest flag is passed to refreshSound.
        if (controller.sourceId == null) controller.reset() else refreshSound(appState, state.value)
    }
}
