/*
 * Turns a double tap into a call of invokeAndUpdateTrue with the tap callback and the settings
 * updater, but only when the page-turn gate accepts it.
 */
package com.garrelia.desktop

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.garrelia.core.reader.PageTurnGate
import com.garrelia.core.reader.ReadingSettings

/**
 * Pointer input handler that listens for double taps and, when [PageTurnGate.isDebouncedTurn]
 * accepts one, calls [openRenameDialog] with [onTapped] and [updateSettings].
 */
internal class DoubleTapSpreadHandler(
    private val gate: PageTurnGate,
    private val enabled: Boolean,
    private val settings: ReadingSettings,
    private val onTapped: () -> Unit,
    private val updateSettings: ((ReadingSettings) -> ReadingSettings) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = detectTapGestures(onDoubleTap = ::onDoubleTap)

    private fun onDoubleTap(offset: Offset) {
        // Where the tap landed is ignored; the gate judges only enabled, the spread setting
        // captured at construction and the current time in milliseconds.
        if (gate.isDebouncedTurn(enabled, settings.spreadsAtSpine, System.currentTimeMillis())) {
            invokeAndUpdateTrue(onTapped, updateSettings)
        }
    }
}
