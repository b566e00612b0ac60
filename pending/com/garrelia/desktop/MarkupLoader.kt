package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.markup.PageRect
import com.garrelia.core.panels.PanelNavigator
import com.garrelia.core.reader.ReaderSelection

/**
 * Observable view state of the desktop reader: page, zoom and pan, the running
 * page transition, and the callbacks the view forwards to.
 */
class MarkupLoader(page: Int) {
    var page by mutableStateOf(page)
    var zoom by mutableStateOf(1f)
    var panX by mutableStateOf(0f)
    var panY by mutableStateOf(0f)
    var fitZoom by mutableStateOf(1f)
    /**
     * Holds the running transition. It is cleared on finish only if it still holds that same
     * transition.
     */
    var pageSlot by mutableStateOf<PageRenderState<Int>?>(null)

    /**
     * Default handlers do nothing, and a page request returns false until a handler is registered.
     */
    private var pageRequestHandler: (Int) -> Boolean = { false }
    private var zoomRequestHandler: (Float) -> Unit = {}
    private var actionHandler: () -> Unit = {}
    private var markupHandler: (PageRect) -> Unit = {}
    var selectionProvider: () -> ReaderSelection? = { null }
    /**
     * These are plain fields, not observable state, so changing them alone triggers no
     * recomposition.
     */
    var selection: ReaderSelection? = null
    var markupRect: PageRect? = null
    val panelNavigator = PanelNavigator()
    var refreshKey by mutableStateOf(0)

    /** True when the zoom is noticeably above [fitZoom]. */
    fun isZoomed(): Boolean = zoom > fitZoom * 1.01f

    /**
     * Registering replaces the previous handler; only one is kept at a time.
     */
    fun onPageRequest(handler: (Int) -> Boolean) {
        pageRequestHandler = handler
    }

    fun onZoomRequest(handler: (Float) -> Unit) {
        zoomRequestHandler = handler
    }

    fun onAction(handler: () -> Unit) {
        actionHandler = handler
    }

    fun onMarkupSelected(handler: (PageRect) -> Unit) {
        markupHandler = handler
    }

    fun selectMarkup(rect: PageRect) {
        markupHandler(rect)
    }

    fun currentSelection(): ReaderSelection? = selectionProvider()

    /**
     * Selection and rect are set before the observable page, so readers reacting to the page
     * change see them.
     */
    fun showPage(page: Int, selection: ReaderSelection, rect: PageRect?) {
        this.selection = selection
        markupRect = rect
        this.page = page
    }

    fun requestPage(page: Int): Boolean = pageRequestHandler(page)

    fun requestZoom(value: Float) {
        zoomRequestHandler(value)
    }

    fun performAction() {
        actionHandler()
    }
}
