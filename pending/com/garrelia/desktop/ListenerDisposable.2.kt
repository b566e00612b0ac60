package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult

/** Removes the listener from the notifier when disposed. */
internal class ListenerDisposable(private val notifier: Notifier, private val listener: (Long) -> Unit) : DisposableEffectResult {
    /**
     * Removes the same lambda instance that was given at construction.
     */
    override fun dispose() { notifier.removeListener(listener) }
}
