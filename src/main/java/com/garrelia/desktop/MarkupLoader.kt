package com.garrelia.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.markup.PageRect
import com.garrelia.core.panels.PanelNavigator
import com.garrelia.core.reader.ReaderSelection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.max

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

    /** The zoom and the pan under the names the page views use. */
    var scale: Float
        get() = zoom
        set(value) {
            zoom = value
        }
    var fitScale: Float
        get() = fitZoom
        set(value) {
            fitZoom = value
        }
    var offsetX: Float
        get() = panX
        set(value) {
            panX = value
        }
    var offsetY: Float
        get() = panY
        set(value) {
            panY = value
        }
    var scrollX: Float
        get() = panX
        set(value) {
            panX = value
        }
    var scrollY: Float
        get() = panY
        set(value) {
            panY = value
        }

    /** The zoom relative to the fitted page. */
    val displayZoom: Float get() = zoom / fitZoom

    /** True when the fitted page is already larger than the view (a tall page fitted to its width). */
    val canPan: Boolean get() = fitZoom > 1.01f

    /**
     * The page in view: the pager's page while [paged] is set, else the page of the scrolled
     * [listState] that fills most of the view.
     */
    fun findPageIndex(listState: LazyListState, paged: State<Boolean>): Int {
        // While the flag is set, the loader's page is used instead of scroll position.
        if (paged.value) {
            return page
        }
        val layout = listState.layoutInfo
        // Top and bottom edge of each visible item, relative to the viewport start
        val buckets = linkedMapOf<Int, Pair<Float, Float>>()
        for (info in layout.visibleItemsInfo) {
            buckets[info.index] = (info.offset - layout.viewportStartOffset).toFloat() to ((info.offset - layout.viewportStartOffset) + info.size).toFloat()
        }
        // If the resolver returns null, the first visible item index is used.
        return com.garrelia.core.reader.BucketResolver.findBucketKey(buckets, layout.viewportSize.height.toFloat()) ?: listState.firstVisibleItemIndex
    }

    /**
     * Shows page [target] of [pageCount]: turns the pager to it while [paged] is set, else scrolls
     * [listState] to it.
     */
    fun scrollToPage(pageCount: Int, scope: CoroutineScope, paged: State<Boolean>, listState: LazyListState, target: Int) {
        val index = target.coerceIn(0, max(pageCount - 1, 0))
        if (paged.value) {
            page = index
        } else {
            scope.launch { listState.scrollToItem(index) }
        }
    }
}

/** The state of a page view: its page, zoom, pan and running page turn. */
typealias ReaderViewState = MarkupLoader
