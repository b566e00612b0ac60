package com.garrelia.desktop

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Holds [state] at `true` while a press lasts and sets it back to `false` once it is released. */
internal class PressStateLambda(
    private val state: MutableState<Boolean>,
) : suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(scope: PressGestureScope, position: Offset) {
        state.value = true
        // tryAwaitRelease returns on release or cancellation alike, so the flag is always cleared
        // afterwards.
        scope.tryAwaitRelease()
        state.value = false
    }
}
