/*
 * Turns a short tap near either side edge of the reader into one scroll step back or forward; taps
 * in the middle, drags, and taps on a zoomed page that is not moving are left alone.
 */
package com.garrelia.desktop

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.unit.IntSize
import com.garrelia.core.reader.ReadingSettings

class EdgeTapPageTurner(
    private val viewState: ReaderViewState,
    private val zoomingState: State<Boolean>,
    private val animatingState: State<Boolean>,
    private val sizeState: State<IntSize>,
    private val settingsState: State<ReadingSettings>,
) {
    suspend fun AwaitPointerEventScope.invoke() {
        val scope = this
        val downChange = awaitFirstDown(false, PointerEventPass.Initial)
        val zoomMode = zoomingState.value || animatingState.value
        // A zoomed page that is neither zooming nor animating leaves its taps to other handlers.
        if (viewState.isZoomed() && !zoomMode) return@invoke
        val width = sizeState.value.width.toFloat()
        val x = downChange.position.x
        // Only taps within the outer 12% on either side turn the page
        val direction = when {
            x < width * 0.12f -> -1
            x > width * 0.88f -> 1
            else -> 0
        }
        if (direction == 0) return@invoke
        var moved = false
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val change = event.changes.firstOrNull { it.id == downChange.id } ?: break
            val distance = (change.position - downChange.position).getDistance()
            // Once the pointer passes touch slop the gesture counts as a drag, even if it comes
            // back to where it went down.
            if (distance > scope.viewConfiguration.touchSlop) moved = true
            if (!change.pressed) {
                if (!moved) {
                    change.consume()
                    applyScrollStep(viewState, settingsState, direction)
                }
                break
            }
        }
    }
}
