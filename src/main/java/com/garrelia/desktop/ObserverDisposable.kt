package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult

/** Unregisters the text block from the binder, if there is one, when disposed. */
internal class ObserverDisposable(
        private val gestureBinder: GestureBinder?,
        private val textBlock: TextBlock.Words) : DisposableEffectResult {
    override fun dispose() {
        // With a null binder, disposing does nothing to the text block.
        gestureBinder?.unregister(textBlock)
    }
}
