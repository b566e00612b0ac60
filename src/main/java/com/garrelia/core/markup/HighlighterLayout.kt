package com.garrelia.core.markup

import com.garrelia.core.model.MarkStyle
import kotlinx.serialization.json.JsonObject

///
/// Snap-to-text highlighter recognition.
///
internal object HighlighterLayout {
    /// Text-line rects laid out between the stroke's first and last
    /// points, kept where they overlap the stroke's bounds vertically
    /// (6 units of slack). Null for non-highlighter ink or anything that
    /// is not a plausible text mark (no points, bounds 8 units wide or
    /// less, no lines, or more than 40 lines).
    fun findNearbyMarks(json: JsonObject, boxes: List<PageRect>): List<PageRect>? {
        if (StrokeMark(json).tool != "highlighter") return null
        val pointList = StrokeMark(json).points
        // An empty or missing points array means no stroke to snap, so return null; last() below
        // cannot throw once a first point exists.
        val first = pointList.firstOrNull() ?: return null
        val last = pointList.last()
        val bounds = PageRect.boundsOf(pointList.map { it.x to it.y })
        // A stroke 8 units wide or less is treated as a tap or dot, not a text mark.
        if (bounds.width <= 8) return null
        val lines = LabelLayout.layout(
            boxes, first.x, first.y, last.x, last.y,
        ).filter { it.maxY >= bounds.minY - 6 && it.minY <= bounds.maxY + 6 }
        if (lines.isEmpty() || lines.size > 40) return null
        return lines
    }

    /// Lays out a highlighter stroke on the nearby text lines when
    /// snapping applies and finds any, otherwise on the stroke's own
    /// bounds unless the mark type is highlight.
    fun buildHighlighter(
        json: JsonObject, settings: HighlighterSettings, boxes: List<PageRect>?
    ): MarkupConverter.Laid? {
        if (StrokeMark(json).tool != "highlighter") return null
        val markType = settings.markType
        // When snapping finds no lines, fall back to the stroke's own bounds, except for the
        // highlight type, which then yields null.
        val geometry = (if (settings.snapsToText && boxes != null) findNearbyMarks(json, boxes) else null)
            ?: (if (markType != MarkStyle.highlight) MarkupConverter.toMarkBounds(json)
                ?.let { listOf(it) } else null) ?: return null
        return MarkupConverter.layoutMarks(markType, geometry, json)
    }

    /// Rescale boxes to 1000 units across the page width and
    /// 1000 / zoom units down the page height.
    fun rescaleBoxes(
        boxes: List<PageRect>, oldPageW: Double, oldPageH: Double, oldZoom: Double
    ): List<PageRect> {
        // The 0.01 floor keeps a zero or negative zoom from dividing by zero or flipping signs.
        // With zoom 2 the scale is 500, so minY 300 on a page 600 high becomes 250.
        val scale = 1000 / maxOf(oldZoom, 0.01)
        return boxes.map {
            PageRect(it.minX / oldPageW * 1000, it.minY / oldPageH * scale,
                it.maxX / oldPageW * 1000, it.maxY / oldPageH * scale)
        }
    }
}
