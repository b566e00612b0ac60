package com.garrelia.desktop

import androidx.compose.ui.window.WindowPlacement

/**
 * Fullscreen can be read, set or toggled; placement is set separately. [setFullscreen] shows the
 * window's menu bar (true) or hides it (false) around the change.
 */
interface WindowStateController {
    fun setFullscreen(fullscreen: Boolean)
    val isFullscreen: Boolean
    fun toggleFullscreen()
    fun setPlacement(placement: WindowPlacement)
}
