/*
 * Handles single taps on one page of a page editor. Each tap first moves the page editor to this
 * page, then turns the offset into page points 1000 units across the view width. Both axes use the
 * width, so y can exceed 1000 on a tall page. The revision count on the editor state is the only
 * output that shows a tap changed something.
 */
package com.garrelia.desktop

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.garrelia.core.markup.InkVector
import com.garrelia.core.markup.PageEditor

// A tap first tries the editor state's tool at the point, then the page editor;
// either success bumps the revision.
class MarkupTapHandler(
    private val editor: PageEditor,
    private val pageIndex: Int,
    private val editorState: DesktopMarkupEditor,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { offset -> handleMarkupTap(editor, pageIndex, editorState, this, offset) }
    }

    private fun handleMarkupTap(
        e: PageEditor,
        i: Int,
        x: DesktopMarkupEditor,
        scope: PointerInputScope,
        offset: Offset
    ) {
        // The page switch happens before either check, so taps that hit nothing still move the
        // editor to this page.
        e.goToPage(i)
        val y = InkVector(offset.x / scope.size.width * 1000.0, offset.y / scope.size.width * 1000.0)
        // The tolerance is 8 dp in page points; at density 2 and width 800 px, 16 px / 800 × 1000
        // gives 20.
        if (x.applyToolAt(i, y, scope.density * 8000.0 / scope.size.width)) {
            val tmaxRevision: Int = x.revision + 1
            x.revision = tmaxRevision
        } else if (e.toggleTapeAt(InkVector(offset.x / scope.size.width * 1000.0, offset.y / scope.size.width * 1000.0))) {
            val tmaxRevision: Int = x.revision + 1
            x.revision = tmaxRevision
        }
    }
}
