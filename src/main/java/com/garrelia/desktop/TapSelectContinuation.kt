package com.garrelia.desktop

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import com.garrelia.core.model.BookRecord

/**
 * Claims a primary-button click on [record] when [search] is active or a modifier
 * key is held, and hands the record to [search] once the button is released.
 */
internal suspend fun AwaitPointerEventScope.invokeWithScope(
    search: SearchSession,
    record: BookRecord,
    tags: () -> List<String>,
) {
    // The Initial pass sees the press before child handlers. requireUnconsumed = false still
    // catches a press a child has already consumed.
    val down = this.awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    if (!this.currentEvent.buttons.isPrimaryPressed) return
    val modifiers = this.currentEvent.keyboardModifiers
    val restart = modifiers.isShiftPressed || modifiers.isCtrlPressed || modifiers.isMetaPressed
    // Without an active search, a click only counts while Shift, Ctrl or Meta is held.
    if (!search.isActive && !restart) return
    down.consume()
    // A cancelled gesture returns null, so nothing is enqueued.
    val up = this.waitForUpOrCancellation(pass = PointerEventPass.Initial) ?: return
    up.consume()
    // The modifiers come from the press, so releasing Shift before the button is released still
    // forces.
    search.enqueueRecord(record, tags(), extendRange = modifiers.isShiftPressed)
}
