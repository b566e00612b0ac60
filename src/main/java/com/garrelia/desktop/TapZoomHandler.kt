/*
 * Handles pointer input for a page view, toggling the shared zoom state on double tap.
 */
package com.garrelia.desktop

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TapZoomHandler(
    private val zoomState: MutableState<Float>,
) : PointerInputEventHandler
{
    override suspend fun PointerInputScope.invoke() =
        detectTapGestures(onDoubleTap = { offset -> toggleZoom(zoomState, offset) })

    // Double tap switches between the normal view and a 2.5x zoom.
    private fun toggleZoom(state: MutableState<Float>, offset: Offset) {
        val currentZoom = PagesReaderUi.readFloat(state)
        // Any zoom up to 1.01 counts as unzoomed and becomes 2.5; anything above, such as 2.5 or
        // 1.5, resets to 1.0.
        val newZoom = if (currentZoom > 1.01f) 1.0f else 2.5f
        PagesReaderUi.setFloat(state, newZoom)
    }
}
