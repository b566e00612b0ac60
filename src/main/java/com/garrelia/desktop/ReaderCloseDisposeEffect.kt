package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult
import com.garrelia.core.reader.AutoPageTurner

/** Stops the auto page turner when the effect is disposed. */
internal data class ReaderCloseDisposeEffect(
    private val autoPageTurner: AutoPageTurner,
) : DisposableEffectResult {

    /**
     * Runs once, when the effect leaves the composition, so the turner stops with it.
     */
    override fun dispose() {
        autoPageTurner.stop()
    }
}
