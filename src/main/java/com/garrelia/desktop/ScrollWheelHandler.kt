/*
 * Listens to pointer events in an endless loop and forwards each scroll event's vertical delta to
 * the current onScroll callback.
 */
package com.garrelia.desktop

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

@JvmInline
internal value class ScrollWheelHandler(
    private val onScroll: State<(Float) -> Unit>,
) {
    suspend fun AwaitPointerEventScope.runPointerScroll() {
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            if (event.type == PointerEventType.Scroll) {
                // Only the first change is used, and reading onScroll.value on each event picks up
                // a replaced callback.
                event.changes.firstOrNull()?.let { change ->
                    onScroll.value.invoke(change.scrollDelta.y)
                }
            }
        }
    }
}
