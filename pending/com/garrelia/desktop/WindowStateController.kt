package com.garrelia.desktop

import androidx.compose.ui.window.WindowPlacement

/**
 * Fullscreen can be read, set or toggled; placement is set separately.
 */
interface WindowStateController {
    var isFullscreen: Boolean
    fun toggleFullscreen()
    fun setPlacement(placement: WindowPlacement)
}
