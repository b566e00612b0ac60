package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposes the reader binder, if there is one, when the effect leaves the composition.
 */
internal class ReaderDisposer(private val binder: ReaderBinder?) : DisposableEffectResult {
    override fun dispose() {
        // A null binder makes disposal a no-op; nothing else is released here.
        binder?.dispose()
    }
}
