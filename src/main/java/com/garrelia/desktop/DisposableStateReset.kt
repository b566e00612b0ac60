package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult

/** Resets the model's flag when the effect leaves the composition. */
class DisposableStateReset(
    private val model: TitleBarModel,
) : DisposableEffectResult {
    override fun dispose() {
        // Runs once when the effect leaves, leaving the flag false.
        model.dirty = false
    }
}
