package com.garrelia.desktop

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed

/**
 * Watches the [PointerEventPass.Initial] pass so a secondary-button
 * (right-click) press triggers [onSecondaryPress] and is consumed.
 */
internal class SecondaryPressWatcher(
    private val onSecondaryPress: () -> Unit,
) {
    suspend fun AwaitPointerEventScope.runSuspend() {
        // Runs until the pointer input coroutine is cancelled.
        while (true) {
            // Initial pass: claim the secondary press before other handlers see it.
            val event = awaitPointerEvent(pass = PointerEventPass.Initial)
            // Only the press is consumed; moves and the release of the same right-click still
            // reach later handlers.
            if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                event.changes.forEach { it.consume() }
                onSecondaryPress()
            }
        }
    }
}
