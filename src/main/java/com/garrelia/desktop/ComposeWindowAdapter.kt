package com.garrelia.desktop

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.WindowPlacement

// Adapts a Compose [ComposeWindow] to [WindowStateController].
class ComposeWindowAdapter(private val window: ComposeWindow) : WindowStateController {
    /**
     * Native state saved by the last successful enter; null when nothing is held.
     */
    private var handle: NativeWindowState.SavedWindowState? = null
    override fun setFullscreen(fullscreen: Boolean) { setMenuBarVisible(window.jMenuBar, fullscreen) }
    // Windows only: enters native full screen for the window's handle (0 when it can't be read) and keeps the saved state for restoring.
    override val isFullscreen: Boolean
        get() {
            // Other platforms report false and never save a native state.
            if (!AppDirectories.isWindows) return false
            handle = NativeWindowState.enterFullscreen(runCatching { window.windowHandle }.getOrDefault(0L))
            // A null result means entering failed, so false is reported and there is nothing to
            // restore.
            return handle != null
        }
    // Restores the saved native window state, if any, and forgets it.
    override fun toggleFullscreen() {
        handle?.let { NativeWindowState.restoreWindow(it) }
        handle = null
    }
    override fun setPlacement(placement: WindowPlacement) {
        // Fullscreen is always dropped to floating, whatever placement is requested.
        if (window.placement == WindowPlacement.Fullscreen) window.placement = WindowPlacement.Floating
        // A maximized request is re-applied after leaving full screen.
        if (placement == WindowPlacement.Maximized) window.placement = WindowPlacement.Maximized
    }
}
