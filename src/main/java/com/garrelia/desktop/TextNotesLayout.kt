/*
 * Turns a list of back-links into stacked pill rectangles, one row per link in list order. Both
 * drawing and tap lookup rebuild that list each call from the same measurer, so a change to sizes
 * or spacing moves both together. The object keeps no state between calls.
 */
package com.garrelia.desktop

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp
import com.garrelia.core.markup.PageRect
import com.garrelia.core.notes.NoteLinker

// Draw + hit-test for a chapter's note markers. Paint and hit-test share the same layout. Layout works in page units, draw scales by zoom.
object TextNotesLayout {
    private const val INSET = 14
    private const val ROW = 36
    private const val MAX_WIDTH = 640
    private const val HEIGHT = 30

    fun markerText(link: NoteLinker.Back): String = "\u21a9\ufe0e ${link.label}"

    fun layoutNoteMarkers(links: List<NoteLinker.Back>, measurer: TextMeasurer): List<PageRect> = links.mapIndexed { index, link ->
        val textWidth = measurer.measure(markerText(link), TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold), density = Density(1f)).size.width
        // Pill width is the label's width at density 1 plus 28 of padding, capped at 640: a
        // 200-wide label gives 228, and a 700-wide label gives 640.
        val width = minOf(textWidth.toDouble() + 28.0, MAX_WIDTH.toDouble())
        // Row i spans y = 14 + 36i to 14 + 36i + 30, leaving a 6-unit gap between rows. For
        // example, index 2 covers 86..116.
        PageRect(
            INSET.toDouble(),
            (INSET + index * ROW).toDouble(),
            (INSET + width).toDouble(),
            (INSET + index * ROW + HEIGHT).toDouble(),
        )
    }

    fun drawNoteMarkers(scope: DrawScope, links: List<NoteLinker.Back>, zoom: Float, measurer: TextMeasurer) {
        // A zero or negative zoom draws nothing.
        if (zoom <= 0f) return
        val rects = layoutNoteMarkers(links, measurer)
        for ((link, pill) in links.zip(rects)) {
            val x = pill.minX.toFloat() * zoom
            val y = pill.minY.toFloat() * zoom
            val w = pill.width.toFloat() * zoom
            val h = pill.height.toFloat() * zoom
            scope.drawRoundRect(
                color = Color(0xEB007AFF),
                topLeft = Offset(x, y),
                size = Size(w, h),
                cornerRadius = CornerRadius(h / 2f, h / 2f),
            )
            // The label is measured again at Density(zoom), so its sp size grows with zoom. It is
            // clipped to one line no wider than the pill minus the scaled inset, and that width is
            // never less than 1.
            val label = measurer.measure(
                markerText(link),
                TextStyle(color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
                constraints = Constraints(maxWidth = maxOf(1, (w - (INSET * zoom).toFloat()).toInt())),
                maxLines = 1,
                density = Density(zoom),
            )
            // The label is vertically centred in the pill using its measured height.
            scope.drawText(label, topLeft = Offset((x + INSET * zoom), (y + h / 2f - label.size.height / 2f)))
        }
    }

    // Resolve a tap (page point) to the marker it hit (with a 4pt halo), or null.
    fun findNoteAt(pageX: Double, pageY: Double, links: List<NoteLinker.Back>, measurer: TextMeasurer): NoteLinker.Back? {
        val rects = layoutNoteMarkers(links, measurer)
        // The first match in list order wins. Adjacent 4-unit halos overlap across the 6-unit gap,
        // so in the shared 2 units the earlier marker is chosen.
        return links.zip(rects).firstOrNull { (_, pill) -> pill.inset(-4.0).contains(pageX, pageY) }?.first
    }
}
