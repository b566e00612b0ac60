/*
 * Detects a tap: it waits for a press, follows that pointer to release, and calls onTap only if it
 * never moved beyond touch slop and the release was unconsumed.
 */
package com.garrelia.desktop

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed

internal class TapDetectorCoroutine(
    private val onTap: () -> Unit,
) {
    suspend operator fun AwaitPointerEventScope.invoke() {
        val scope = this
        // The Final pass sees events after other handlers, and downs already consumed are still
        // accepted.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
        // Ignore mouse presses made without the primary button.
        if (!scope.currentEvent.buttons.isPrimaryPressed &&
            scope.currentEvent.changes.any { it.type == PointerType.Mouse }
        ) return
        // Once a move past slop clears it, it stays false even if the pointer returns.
        var tapped = true
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Final)
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if ((change.position - down.position).getDistance() > scope.viewConfiguration.touchSlop) tapped = false
            if (!change.pressed) {
                if (tapped && !change.isConsumed) onTap()
                break
            }
        }
    }
}
