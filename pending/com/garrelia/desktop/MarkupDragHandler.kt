package com.garrelia.desktop

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.garrelia.core.markup.InkVector
import com.garrelia.core.markup.MarkupKind

// Taps and drags on the page are turned into markup on the editor state's layout.
internal class MarkupDragHandler(private val editorState: DesktopMarkupEditor, private val tool: Int) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectMarkupGestures(this, editorState, tool, { kind, x, y -> dispatchPointerEvent(editorState, kind, x, y) }, { kind, start, end -> dispatchDragEvent(editorState, kind, start, end) })
    }

    private fun dispatchPointerEvent(editor: DesktopMarkupEditor, kind: MarkupKind, x: Double, y: Double) {
        // Taps only place text or a sticky. Other kinds ignore taps.
        when (kind) {
            MarkupKind.text -> editor.getLayout().placeText(InkVector(x, y))
            MarkupKind.sticky -> {
                val point = InkVector(x, y)
                // A tapped sticky is a mark whose start and end are the same point.
                editor.getLayout().addMark(point, point, true, true)
            }
            else -> Unit
        }
    }

    private fun dispatchDragEvent(editor: DesktopMarkupEditor, kind: MarkupKind, start: InkVector, end: InkVector) {
        // Drags pass false as the last flag, while tapped stickies pass true.
        editor.getLayout().addMark(start, end, kind == MarkupKind.sticky, false)
    }
}
