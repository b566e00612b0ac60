package com.garrelia.desktop

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

/** Dismisses the model's handler on any press, seen in the initial pass before children. */
internal fun initialPressLambda(
    model: TitleBarModel,
): suspend AwaitPointerEventScope.() -> Unit = {
    while (true) {
        // The Initial pass sees the press before children; it is not consumed, so children still
        // receive it.
        val event = awaitPointerEvent(pass = PointerEventPass.Initial)
        if (event.type == PointerEventType.Press) model.handler.dismiss()
    }
}
