/*
 * Turns wheel scrolls made with Ctrl or Cmd held into a new zoom that it passes to onZoom,
 * computed from the current zoom that scale reports.
 */
package com.garrelia.desktop

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import kotlin.math.exp

/**
 * Handles scroll-wheel zoom (Ctrl/Cmd + scroll) and consumes the scroll events it handles.
 */
internal class ScrollZoomLoop(
    private val onZoom: (Float) -> Unit,
    private val scale: () -> Float,
) {
    suspend fun AwaitPointerEventScope.runSuspend() {
        while (true) {
            // Reading in the Initial pass lets this loop consume the scroll before child handlers
            // see it.
            val e = awaitPointerEvent(PointerEventPass.Initial)
            if (e.type == PointerEventType.Scroll &&
                (e.keyboardModifiers.isCtrlPressed || e.keyboardModifiers.isMetaPressed)
            ) {
                val first = e.changes.firstOrNull() ?: continue
                val delta = first.scrollDelta.y
                // Each wheel step scales the zoom exponentially: at zoom 1, a delta of 1 gives
                // about 0.89 and a delta of -1 about 1.13, always clamped to 0.4..3.
                onZoom((scale() * exp(-delta * 0.12f)).coerceIn(0.4f, 3f))
                e.changes.forEach { it.consume() }
            }
        }
    }
}
