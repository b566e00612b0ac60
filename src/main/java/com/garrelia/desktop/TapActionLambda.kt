package com.garrelia.desktop

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

/** Dismisses the selection and refreshes when pressed. */
internal class TapActionLambda(
    private val selection: MenuKeyNavigator,
    private val actions: ContextMenuCallbacks,
) : suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(p1: PressGestureScope, p2: Offset) {
        // Runs without waiting for release, and the press position is ignored.
        selection.dismiss()
        actions.onRefresh()
    }
}
