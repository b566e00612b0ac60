package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed

/**
 * Watches pointer events in the initial pass; a secondary-button press is
 * consumed and opens the menu.
 */
internal suspend fun AwaitPointerEventScope.detectSecondaryPress(openMenu: MutableState<Boolean>) {
    // Never returns; it ends only when the pointer-input coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
            // Consumed in the Initial pass, so later-pass handlers see this press already
            // consumed.
            event.changes.forEach { it.consume() }
            openMenu.value = true
        }
    }
}
