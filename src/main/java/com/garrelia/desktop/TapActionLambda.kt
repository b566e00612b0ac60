package com.garrelia.desktop

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

/** Dismisses the selection and starts dragging the window when pressed. */
internal class TapActionLambda(
    private val selection: MenuKeyNavigator,
    private val actions: TitleBarCallbacks,
) : suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(scope: PressGestureScope, position: Offset) {
        // Runs without waiting for release, and the press position is ignored.
        selection.dismiss()
        actions.startDrag()
    }
}
