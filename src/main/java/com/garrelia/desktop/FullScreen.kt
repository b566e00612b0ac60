/*
 * Links a FullscreenController, provided through a composition local, to pointer input and to a
 * Swing menu bar. The pointer modifier sends the vertical pointer position and component height,
 * both in dp, to the controller only while it is in fullscreen. FullScreenHiding waits out the
 * controller's pending timeout and then reports that timeout back.
 */
package com.garrelia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import javax.swing.JMenuBar
import javax.swing.SwingUtilities
import kotlinx.coroutines.delay

/**
 * With no provider, readers get a fresh controller.
 */
val LocalFullScreen: ProvidableCompositionLocal<FullscreenController> =
    staticCompositionLocalOf { createDefaultState() }

private fun createDefaultState() = FullscreenController()

fun setMenuBarVisible(bar: JMenuBar?, visible: Boolean) {
    val bar = bar ?: return
    // Skips revalidation when the bar is already in the requested state.
    if (bar.isVisible == visible) return
    bar.isVisible = visible
    // Revalidation re-lays out the window; a bar outside any root pane is skipped.
    SwingUtilities.getRootPane(bar)?.revalidate()
}

// Reports the pointer's vertical position to the controller while in fullscreen;
// repeated move events at an unchanged position are ignored.
fun Modifier.trackPointerMoves(controller: FullscreenController) = pointerInput(controller) {
    awaitPointerEventScope {
        var lastPosition: Offset? = null
        while (true) {
            // The Initial pass sees events before child handlers.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            if (event.type != PointerEventType.Move
                && event.type != PointerEventType.Enter
                && event.type != PointerEventType.Press
            ) {
                continue
            }
            val position = event.changes.firstOrNull()?.position
                ?: continue
            // Enter and Press always pass; only Move events at an unchanged position are dropped.
            if (lastPosition != position
                || event.type != PointerEventType.Move
            ) {
                lastPosition = position
                // lastPosition updates even outside fullscreen.
                if (!controller.fullscreen) continue
                controller.onPointerMove(
                    position.y.toDp().value,
                    size.height.toDp().value,
                )
            }
        }
    }
}

@Composable
fun FullScreenHiding(controller: FullscreenController) {
    val timeout = controller.getPendingTimeout()
    // A new timeout cancels the running delay and restarts; null ends any wait.
    LaunchedEffect(timeout) {
        if (timeout == null) return@LaunchedEffect
        delay(timeout.millis)
        controller.onTimeoutExpired(timeout)
    }
}
