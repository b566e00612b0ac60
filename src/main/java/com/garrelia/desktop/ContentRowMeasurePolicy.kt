package com.garrelia.desktop

import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Lays out four slots in a row: the first two from the left edge, the last one at the right edge
 * and the third one centered in the row where it fits between them.
 */
internal object ContentRowMeasurePolicy : MultiContentMeasurePolicy {
    override fun MeasureScope.measure(
        children: List<List<Measurable>>, constraints: Constraints,
    ): MeasureResult {
        // Needs at least four slots, and each first() throws if its slot is empty.
        val (sideIcons, actions, toggle, search) = children
        val maxW = constraints.maxWidth
        val h = constraints.maxHeight
        val gapPx = 12.dp.roundToPx()

        // Search is measured first against the full width, so it keeps its size and the other
        // slots share what is left.
        val searchPlaceable = search.first().measure(constraints.copy(minWidth = 0, minHeight = 0))
        val sidePlaceable = sideIcons.first().measure(constraints.copy(
            maxWidth = (maxW - searchPlaceable.width).coerceAtLeast(0), minWidth = 0, minHeight = 0))
        val actionsPlaceable = actions.first().measure(constraints.copy(
            maxWidth = (maxW - searchPlaceable.width - sidePlaceable.width).coerceAtLeast(0),
            minWidth = 0, minHeight = 0))

        val left = sidePlaceable.width + actionsPlaceable.width
        // Toggle room is what neither side takes, less a gap on each side, never negative.
        val right = (maxW - searchPlaceable.width - left - gapPx * 2).coerceAtLeast(0)
        val togglePlaceable = toggle.first().measure(constraints.copy(maxWidth = right, minWidth = 0, minHeight = 0))

        // Center in the whole row unless that would overlap the slots on either side.
        val centerX = (maxW - togglePlaceable.width) / 2
        // E.g. maxW 800, search 200, left 250, gap 12: a 300-wide toggle has centerX 250 < 262, so
        // x is 262; a 100-wide toggle centers at 350.
        val x = if (centerX >= left + gapPx && centerX + togglePlaceable.width <= maxW - searchPlaceable.width - gapPx)
            centerX
        else left + gapPx

        // Always takes the full max width and height, whatever the children measure.
        return layout(maxW, h) {
            sidePlaceable.place(0, (h - sidePlaceable.height) / 2)
            actionsPlaceable.place(sidePlaceable.width, (h - actionsPlaceable.height) / 2)
            togglePlaceable.place(x, (h - togglePlaceable.height) / 2)
            // Search is top-aligned, unlike the other slots, which are centered vertically.
            searchPlaceable.place(maxW - searchPlaceable.width, 0)
        }
    }
}
