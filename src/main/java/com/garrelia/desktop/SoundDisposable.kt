package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult
import com.garrelia.core.model.BookRecord

/** Passes the book's id to [setPlaybackSource] when disposed. */
class SoundDisposable(
    private val appState: AppState,
    private val record: BookRecord,
) : DisposableEffectResult {
    override fun dispose() {
        // The book id is set as playback source when the effect leaves composition.
        setPlaybackSource(appState, record.id)
    }
}
