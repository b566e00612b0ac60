/*
 * Waits for a single pointer event and, if it is a press with the secondary button held, sets the
 * state to true.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed

private suspend fun AwaitPointerEventScope.secondaryPressWatcher(state: MutableState<Boolean>) {
    // The Initial pass delivers the event to ancestors before their children, so the press is seen
    // before children handle it.
    val event = awaitPointerEvent(PointerEventPass.Initial)
    if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
        // The state is only ever set to true here.
        state.value = true
    }
}
