/*
 * Result of a vocabulary screen effect. When Compose disposes the effect, it passes the store, the
 * captured text and both states to onVocabularyScreenDisposed.
 */
package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class VocabularyDisposable(
    private val store: VocabularyStore,
    private val text: String,
    private val textState: State<String>,
    private val flagState: State<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        onVocabularyScreenDisposed(store, text, textState, flagState)
    }
}
