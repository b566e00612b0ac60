/*
 * Suspends inside a pointer input scope until the next pointer event arrives, then returns that
 * event.
 */
package com.garrelia.desktop

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

class PointerAwaitLambda {
    suspend fun AwaitPointerEventScope.awaitPointer(): PointerEvent = awaitPointerEvent()
}
