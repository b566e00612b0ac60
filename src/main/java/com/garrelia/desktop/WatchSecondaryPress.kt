package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.isSecondaryPressed

/**
 * Sets [flag] whenever a press with the secondary button arrives, consuming every change of
 * that event. Loops until the surrounding scope is cancelled.
 */
internal suspend fun AwaitPointerEventScope.watchSecondaryPress(flag: MutableState<Boolean>) {
    while (true) {
        val event = awaitPointerEvent()
        if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
            // Consuming every change keeps other handlers from acting on the secondary press.
            event.changes.forEach(PointerInputChange::consume)
            // The flag is set here but never cleared; the state's owner must reset it.
            flag.value = true
        }
    }
}
