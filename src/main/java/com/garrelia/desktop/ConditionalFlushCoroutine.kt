/*
 * Leaves fullscreen through the controller only while the wrapped boolean state counts as on under
 * isOn; otherwise nothing happens.
 */
package com.garrelia.desktop

import com.garrelia.desktop.PagesReaderUi.isOn
import androidx.compose.runtime.MutableState

/** Calls [FullscreenController.exitFullscreen] when the state is on. */
private data class ConditionalFlushCoroutine(
    private val controller: FullscreenController,
    private val state: MutableState<Boolean>,
) {

    fun invokeWithScope() {
        if (isOn(state)) controller.exitFullscreen()
    }
}
