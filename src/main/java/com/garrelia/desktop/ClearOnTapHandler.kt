package com.garrelia.desktop

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Opens the window menu on every tap. */
internal class ClearOnTapHandler(
    private val actions: TitleBarCallbacks,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures repeats for every tap until this pointer input is cancelled.
        detectTapGestures(onTap = { onTap(actions, it) })
    }

    /**
     * The offset is unused; every tap opens the menu alike, wherever it lands.
     */
    private fun onTap(actions: TitleBarCallbacks, offset: Offset) {
        actions.openWindowMenu()
    }
}
