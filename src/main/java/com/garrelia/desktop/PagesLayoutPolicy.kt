/*
 * Splits one axis between the pages and an optional divider. measure derives both page lengths
 * from the axis, the gap and the zoom, then fixes each child's length on that axis and its full
 * size across it. placeChildren puts the second page after the first plus the gap.
 */
package com.garrelia.desktop

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.garrelia.core.reader.ReaderState

/**
 * Lays out the pages along one axis, the first sized by the zoom ratio (or the full axis), the second
 * taking the rest after the gap, and centres the optional trailing divider in the gap.
 */
internal class PagesLayoutPolicy(
    private val readerSession: ReaderSession,
    private val reader: ReaderState,
    private val sideBySide: Boolean,
    private val gap: Float,
    private val useRatio: Boolean,
) : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        readerSession.currentPage
        // A non-null pendingZoom takes precedence over zoom.
        val zoomComputed = reader.pendingZoom?.toDouble() ?: reader.zoom
        val axis = if (sideBySide) constraints.maxWidth else constraints.maxHeight
        val gapPx = gap.dp.roundToPx()
        // With axis 1000, gapPx 20 and zoom 0.5, width1 is (980 * 0.5) = 490 and width2 is 490.
        val width1 = if (useRatio) (((axis - gapPx) * zoomComputed).toInt()) else axis
        val width2 = axis - gapPx - width1
        val pageCount = readerSession.books.size
        // Only the first books.size children count as pages.
        val pages = measurables.take(pageCount).mapIndexed { index, measurable ->
            measurable.measure(constraintsFor(sideBySide, constraints, if (index == 0) width1 else width2))
        }
        val dividerPx = SpacingMedium.roundToPx()
        // The child after the pages, if any, is the divider.
        val tail = measurables.getOrNull(pageCount)?.measure(constraintsFor(sideBySide, constraints, dividerPx))
        return layout(constraints.maxWidth, constraints.maxHeight) {
            placeChildren(pages, tail, sideBySide, width1, gapPx, dividerPx, this)
        }
    }

    private fun constraintsFor(sideBySide: Boolean, constraints: Constraints, size: Int) =
        if (sideBySide) Constraints.fixed(size, constraints.maxHeight) else Constraints.fixed(constraints.maxWidth, size)

    private fun Placeable.PlacementScope.placeChildren(
        pages: List<Placeable>,
        tail: Placeable?,
        sideBySide: Boolean,
        width1: Int,
        gapPx: Int,
        dividerPx: Int,
        scope: Placeable.PlacementScope,
    ) {
        pages.getOrNull(0)?.let { it.place(0, 0) }
        pages.getOrNull(1)?.let { second ->
            if (sideBySide) second.place(width1 + gapPx, 0) else second.place(0, width1 + gapPx)
        }
        tail?.let {
            // The divider is centred in the gap, with a z-index of 1f so it is drawn above the
            // pages.
            if (sideBySide) it.place(width1 + gapPx / 2 - dividerPx / 2, 0, 1f)
            else it.place(0, width1 + gapPx / 2 - dividerPx / 2, 1f)
        }
    }
}
