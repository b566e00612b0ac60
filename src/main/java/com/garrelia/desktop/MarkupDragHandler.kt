/*
 * Turns one pointer gesture on a page into markup on the editor's layout. detectMarkupGestures
 * follows the first pointer down until it lifts or leaves the event, and decides between tap and
 * drag by touch slop. It sets editor.dragging for the length of a drag, then hands page points to
 * the tap or drag callback. A text-tool tap goes to layout.onTap, and a sticky-tool tap inserts a
 * box at one point. Every drag inserts a box between its ends, and taps with any other tool are
 * ignored.
 */
package com.garrelia.desktop

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.garrelia.core.markup.InkVector
import com.garrelia.core.markup.Tool as MarkupKind

// Taps and drags on the page are turned into markup on the editor state's layout.
internal class MarkupDragHandler(private val editorState: DesktopMarkupEditor, private val tool: Int) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectMarkupGestures(this, editorState, tool, { kind, x, y -> dispatchPointerEvent(editorState, kind, x, y) }, { kind, start, end -> dispatchDragEvent(editorState, kind, start, end) })
    }

    private fun dispatchPointerEvent(editor: DesktopMarkupEditor, kind: MarkupKind, x: Double, y: Double) {
        when (kind) {
            MarkupKind.text -> editor.layout.onTap(InkVector(x, y))
            MarkupKind.sticky -> {
                val point = InkVector(x, y)
                // Start and end are the same point, so a sticky tap makes a box with no drag
                // extent.
                editor.layout.insertBox(point, point, true, true)
            }
            else -> Unit
        }
    }

    private fun dispatchDragEvent(editor: DesktopMarkupEditor, kind: MarkupKind, start: InkVector, end: InkVector) {
        // The third argument is true only for the sticky tool, and the fourth is always false
        // here, unlike the sticky tap path.
        editor.layout.insertBox(start, end, kind == MarkupKind.sticky, false)
    }
}

/**
 * Reads taps and drags on a page as page points (1000 units across) for the markup tool at
 * index [tool] of [MarkupKind.allTools]; while a drag runs the editor is marked as dragging.
 */
internal suspend fun detectMarkupGestures(
    scope: PointerInputScope,
    editor: DesktopMarkupEditor,
    tool: Int,
    onTap: (MarkupKind, Double, Double) -> Unit,
    onDrag: (MarkupKind, InkVector, InkVector) -> Unit,
) {
    // An index outside allTools returns before any gesture is awaited, so this pointer input
    // handles nothing.
    val kind = MarkupKind.allTools.getOrNull(tool) ?: return
    fun toPage(offset: Offset) =
        InkVector(offset.x / scope.size.width * 1000.0, offset.y / scope.size.width * 1000.0)
    scope.awaitEachGesture {
        val down = awaitFirstDown()
        var last = down.position
        var dragged = false
        while (true) {
            // If the down pointer is absent from an event, the loop ends and the gesture finishes
            // with the last position seen.
            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
            // Once past the slop, the gesture stays a drag even if the pointer comes back near the
            // start.
            if (!dragged && (change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                dragged = true
                editor.dragging = true
            }
            last = change.position
            // Moves are consumed only after the gesture has become a drag, so small moves before
            // that are left unconsumed.
            if (dragged) change.consume()
            if (!change.pressed) break
        }
        // Reset on every gesture end, including taps, where it was never set.
        editor.dragging = false
        val start = toPage(down.position)
        if (dragged) onDrag(kind, start, toPage(last)) else onTap(kind, start.x, start.y)
    }
}
