package com.garrelia.desktop

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.garrelia.core.notes.BoxedText

/**
 * Drag-to-select gesture detector for one page. Once the pointer moves past
 * the touch slop, updates [selection] with the text range between the drag's
 * start and current points; on release, records where the drag ended.
 */
internal class SelectionPointerHandler(
    private val scale: Pair<Double, Double>,
    private val boxedText: BoxedText,
    private val selection: MutableState<TextSelection?>,
    private val pageIndex: Int,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Both coordinates are scaled by the layout width (uniform page scale).
        fun norm(offset: Offset): Pair<Double, Double> =
            offset.x / size.width * scale.first to offset.y / size.width * scale.first
        awaitEachGesture {
            // Tracking starts even if another handler already consumed the down event.
            val down = awaitFirstDown(requireUnconsumed = false)
            // With layout width 1000 and scale.first 2.0, a down at (250, 500) normalizes to (0.5,
            // 1.0).
            val startFraction = norm(down.position)
            var dragging = false
            var endPoint = down.position
            while (true) {
                val ev = awaitPointerEvent()
                val current = ev.changes
                // The gesture ends when the first pointer leaves the event or is released.
                val change = current.firstOrNull { it.id == down.id } ?: break
                if (!change.pressed) break
                // Moves within touch slop select nothing; crossing it clears any earlier
                // selection.
                if (!dragging && (change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                    dragging = true
                    selection.value = null
                }
                if (dragging) {
                    change.consume()
                    endPoint = change.position
                    val endFraction = norm(change.position)
                    val range = boxedText.rangeBetweenPoints(
                        x1 = startFraction.first,
                        y1 = startFraction.second,
                        x2 = endFraction.first,
                        y2 = endFraction.second,
                    )
                    // A null range clears the selection; at stays null until release.
                    selection.value = range
                        ?.let { TextSelection(page = pageIndex, range = it, at = null) }
                }
            }
            if (dragging) {
                val snapshot = selection.value
                // Only a selection on this page survives release, stamped with the last drag
                // position in layout pixels.
                selection.value = snapshot?.takeIf { it.page == pageIndex }
                    ?.copy(at = endPoint)
            }
        }
    }
}

/** Words chosen on a PDF page, as the page's pointer handlers name them. */
typealias TextSelection = PdfChoice
