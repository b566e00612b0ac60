package com.garrelia.desktop

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

/** Hovers the menu at [index] when the pointer is over it and toggles it on press. */
internal fun pressPointerLambda(
    selection: MenuKeyNavigator,
    index: Int,
): suspend AwaitPointerEventScope.() -> Unit = {
    while (true) {
        // Release and other event types are ignored; only hover and press change the menu state.
        val event = awaitPointerEvent(PointerEventPass.Main)
        when (event.type) {
            PointerEventType.Enter, PointerEventType.Move -> selection.hoverMenu(index)
            PointerEventType.Press -> {
                selection.toggleMenu(index)
                // Consumed after toggling so other handlers do not also react to this press.
                event.changes.forEach { it.consume() }
            }
        }
    }
}
