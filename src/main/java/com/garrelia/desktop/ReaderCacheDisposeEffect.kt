package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult

/** Ends the library session for the book when the effect is disposed. */
internal data class ReaderCacheDisposeEffect(
    private val controller: LibraryController,
    private val session: ReadingSession,
) : DisposableEffectResult {

    /**
     * Runs once on disposal, so the session ends when the reader leaves.
     */
    override fun dispose() {
        controller.touchSession(session.book)
    }
}
