package com.garrelia.core.markup

import kotlin.math.max
import kotlin.math.min

/**
 * Keeps a viewport over paged content: scrolling, paging across pages
 * and zooming.  Changes are reported through the callback given to
 * [setOnChange].
 */
class PageLayout(
    private val pageHeightFn: (Int) -> Double,
    private val pageCountFn: () -> Int,
) {
    var pageIndex = 0
        private set
    /**
     * Starts 400 wide and 160 tall.
     */
    var viewport: InkRect = InkRect(60.0, 100.0, 460.0, 260.0)
        private set
    /**
     * Used as the horizontal limit: x is kept within 0..1000 minus the viewport width.
     */
    private val layoutHeight: Double get() = 1000.0
    private var zoom = 2.5
    private var anchorX = 60.0
    private var contentWidth = 0.0

    private var onChange: () -> Unit = {}
    fun setOnChange(value: () -> Unit) { onChange = value }

    private var dragY = 0.0
    private var dragScale = 1.0
    fun setDragInput(contentWidth: Double, dy: Double, dragScale: Double) {
        // Takes 52 off and keeps at least 1 so the divisions stay positive. A width of 500 becomes
        // 448.
        this.contentWidth = max(contentWidth - 52, 1.0)
        this.dragY = dy
        this.dragScale = dragScale
        applyDrag()
    }

    private fun applyDrag() {
        if (contentWidth <= 1) return
        // With 448, zoom 2.5 and scale 1, the viewport becomes 179.2 wide. Its top-left corner
        // does not move.
        val width = contentWidth / zoom * dragScale
        val dy = dragY / zoom * dragScale
        viewport = InkRect(viewport.minX, viewport.minY, viewport.minX + width, viewport.minY + dy)
        onChange()
    }

    /** Moves the viewport to [position] on page [index], centred vertically on it. */
    fun scrollToPage(index: Int, position: InkVector) {
        pageIndex = index
        val pageHeight = pageHeightFn(index)
        val x = min(max(position.x, 0.0), max(layoutHeight - viewport.width, 0.0))
        // The outer max keeps the upper bound at 0 or more, so content shorter than the viewport
        // pins y to 0.
        val y = min(max(position.y - viewport.height / 2, 0.0), max(pageHeight - viewport.height, 0.0))
        viewport = InkRect(x, y, x + viewport.width, y + viewport.height)
        anchorX = x
        onChange()
    }

    /** Scrolls page [index] to [offset] times [pageHeight] below [blankLead]. */
    fun scrollToPageOffset(index: Int, blankLead: Double, offset: Double, pageHeight: Double) {
        // x is 60 (6% of 1000). Adding half the height cancels the centring in scrollToPage, so
        // the top lands at blankLead + offset * pageHeight.
        scrollToPage(index, InkVector(
            layoutHeight * 0.06,
            max(blankLead, 0.0) + offset * pageHeight + viewport.height / 2))
    }

    /** A point in page coordinates against the current viewport. */
    fun mapPoint(x: Double, y: Double): InkVector {
        val scale = viewport.width / max(contentWidth, 1.0)
        return InkVector(viewport.minX + x * scale, viewport.minY + y * scale)
    }

    private fun scrollBy(dx: Double, dy: Double) {
        val pageHeight = pageHeightFn(pageIndex)
        val targetX = viewport.minX + dx
        var targetY = viewport.minY + dy
        val x = min(max(targetX, 0.0), max(layoutHeight - viewport.width, 0.0))
        // Advances at most one page per call and restarts at the top. On the last page y is
        // clamped instead.
        if (dy > 0 && targetY + viewport.height > pageHeight && pageIndex + 1 < pageCountFn()) {
            pageIndex += 1
            targetY = 0.0
        }
        // Reads the height again because pageIndex may have just changed.
        val y = min(max(targetY, 0.0), max(pageHeightFn(pageIndex) - viewport.height, 0.0))
        viewport = InkRect(x, y, x + viewport.width, y + viewport.height)
        onChange()
    }

    fun previousPage() = scrollBy(-viewport.width * 0.75, 0.0)
    fun next() = nextPage()

    /**
     * Zoom stays within 1.2..6.0. From 2.5, four zoomIns give 3.125, 3.906, 4.883, then the 6.0
     * cap.
     */
    fun zoomIn() { zoom = min(zoom * 1.25, 6.0); applyDrag() }
    fun zoomOut() { zoom = max(zoom / 1.25, 1.2); applyDrag() }

    fun nextPage() {
        // Within half a width of the right edge it moves down a row. Otherwise it steps 75% of a
        // width, leaving 25% overlap.
        if (viewport.maxX + viewport.width * 0.5 > layoutHeight) scrollDown()
        else scrollBy(viewport.width * 0.75, 0.0)
    }

    /**
     * Returns x to the anchor set by scrollToPage while moving down 80% of the height.
     */
    fun scrollDown() = scrollBy(anchorX - viewport.minX, viewport.height * 0.8)

    /**
     * Crossing the right-hand side of a page advances, like reaching
     * the end of a page of text.  Returns whether it advanced.
     */
    fun advanceIfPast(offset: Double): Boolean {
        // The threshold is 82% of the adjusted content width.
        if (offset <= contentWidth * 0.82) return false
        nextPage()
        return true
    }

    companion object {
        fun thumbnailHeight(width: Double): Double = min(width * 0.34, 320.0)

        /** The scroll offset that brings a hidden range into view, or null if it is visible. */
        fun visibleOffset(top: Double, bottom: Double, viewTop: Double, viewHeight: Double,
                          header: Double, margin: Double): Double? {
            // The header is taken off the bottom of the view. The returned offset depends only on
            // top and margin.
            val hidden = top < viewTop || bottom > viewTop + viewHeight - header
            if (!hidden) return null
            return max(top - margin, 0.0)
        }
    }
}
