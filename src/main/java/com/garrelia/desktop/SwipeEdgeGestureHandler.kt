/*
 * Turns the page when a press near the left or right edge is released without dragging. It reads
 * the press on the Initial pass, before child content sees it, and picks the direction from where
 * the press landed. If notifier.dispatch accepts the press's window position, the handler stops
 * there and turns nothing.
 */
package com.garrelia.desktop

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.layout.LayoutCoordinates

private class SwipeEdgeGestureHandler(
    private val notifier: Notifier,
    private val layout: State<PageFrame>,
    private val coordinates: MutableState<LayoutCoordinates?>,
    private val pagerState: ReaderPagerState,
    private val reversed: State<Boolean>,
) {
    suspend operator fun AwaitPointerEventScope.invoke() {
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        val currentLayout = layout.value
        val pageWidth = currentLayout.pageWidth
        // Only presses near the left or right edge turn the page.
        val direction = when {
            // With a pageWidth of 1000, the left band is x below 120, which gives -1.
            down.position.x < pageWidth * 0.12f -> -1
            // This is measured from the full width, so the right band stays 12% of one page wide;
            // a width of 2000 gives x above 1880.
            down.position.x > currentLayout.width - pageWidth * 0.12f -> 1
            else -> 0
        }
        if (direction == 0) return
        val rootCoordinates = coordinates.value
        if (rootCoordinates?.isAttached == true && notifier.dispatch(rootCoordinates.localToWindow(down.position).packedValue)) {
            return
        }
        var moved = false
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val change = event.changes.firstOrNull { it.id == down.id } ?: return
            // Once past touch slop, the press counts as a drag even if it comes back to where it
            // started.
            if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) moved = true
            if (change.pressed) continue
            if (!moved) {
                change.consume()
                turnPage(pagerState, reversed, direction)
            }
            return
        }
    }
}
