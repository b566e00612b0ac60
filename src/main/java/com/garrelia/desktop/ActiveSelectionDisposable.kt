package com.garrelia.desktop

import androidx.compose.runtime.DisposableEffectResult

/** Clears the library's current session if it is this one, then disposes the session and leaves fullscreen. */
class ActiveSelectionDisposable(
    private val library: LibraryController,
    private val session: ReaderSession,
    private val keyFilter: FullscreenController,
) : DisposableEffectResult {
    override fun dispose() {
        // The identity check leaves the tab alone when another session is current.
        if (library.getCurrentScreen() === session) library.closeSession()
        session.dispose()
        keyFilter.exitFullscreen()
    }
}
