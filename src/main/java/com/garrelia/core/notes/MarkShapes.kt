/*
 * Converts a note style's mark kind, a text run's rectangle and an optional colour override into
 * drawable shapes placed around that run. createMarks first derives a stroke width from the run's
 * height and the style weight, and a fill colour from either the override or the ink colour at the
 * style's opacity. A when over the mark kind then picks which shapes to emit. The nested shape
 * classes hold only geometry and colour, and nothing is kept between calls.
 */
package com.garrelia.core.notes

import com.garrelia.core.markup.PageRect
import com.garrelia.core.model.MarkStyle
import com.garrelia.core.model.NoteStyle
import kotlin.math.max
import kotlin.math.min

/**
 * Resolves a [NoteStyle.mark] + a text [PageRect] + an optional fill argb into drawable shapes around
 * the text run. Pure.
 */
object MarkShapes {
    /** A drawable shape. */
    sealed class MarkShape {
        data class Line(
            val points: List<Pair<Double, Double>>,
            val width: Double,
            val argb: Long,
            val dashes: List<Double> = emptyList(),
        ) : MarkShape()
        data class Dot(val centreX: Double, val centreY: Double, val radius: Double, val argb: Long) : MarkShape()
        /**
         * Each curve pair is a control point followed by the end point, continuing from start or
         * from the previous end.
         */
        data class Wave(
            val start: Pair<Double, Double>,
            val curves: List<Pair<Pair<Double, Double>, Pair<Double, Double>>>,
            val width: Double,
            val argb: Long,
        ) : MarkShape()
        data class Fill(val rect: PageRect, val radius: Double, val argb: Long) : MarkShape()
        data class Outline(val rect: PageRect, val radius: Double, val width: Double, val argb: Long) : MarkShape()
    }

    /**
     * Clamps opacity to 0..1, scales it to 0..255 and replaces only the top byte, keeping RGB; for
     * example, 0.42 gives round(107.1) = 107.
     */
    private fun Long.withAlpha(opacity: Double): Long {
        val a = Math.round(opacity.coerceIn(0.0, 1.0) * 255)
        return (a shl 24) or (this and 0x00FFFFFFL)
    }

    /**
     * [strokeArgb], when not null, is used as the fill colour in place of the style's fill colour at its
     * opacity.
     */
    fun createMarks(style: NoteStyle, rect: PageRect, dotCount: Int, cornerRadius: Double, strokeArgb: Long?): List<MarkShape> {
        // With height 20 the width is max(1, 1.4) = 1.4 before weight; at height 10 the floor of
        // 1.0 applies.
        val strokeWidth = max(1.0, rect.height * 0.07) * style.weightOrDefault
        val markColor = style.inkColor.argb
        // An override is used unchanged; otherwise a missing opacity falls back to 0.42.
        val fillArgb = strokeArgb ?: style.inkColor.argb.withAlpha(style.opacity ?: 0.42)

        fun horizontal(y: Double) = listOf(rect.minX to y, rect.maxX to y)

        return when (style.mark) {
            MarkStyle.noMark -> emptyList()
            MarkStyle.highlight -> listOf(
                MarkShape.Fill(PageRect(rect.minX - 1, rect.minY, rect.maxX + 1, rect.maxY), min(2 * cornerRadius.toDouble(), rect.height / 4), fillArgb),
            )
            // Covers the band from the centre line down by half the height, and raises the fill
            // alpha by 1.3, capped at 1; for example, alpha 107 becomes round(139.1) = 139.
            MarkStyle.marker -> listOf(
                MarkShape.Fill(PageRect(rect.minX - 1, rect.centerY, rect.maxX + 1, rect.centerY + rect.height / 2), min(2 * cornerRadius.toDouble(), rect.height / 6), fillArgb.withAlpha(min(((fillArgb ushr 24) and 0xFF) / 255.0 * 1.3, 1.0))),
            )
            MarkStyle.underline -> listOf(
                MarkShape.Line(horizontal(rect.maxY - strokeWidth / 2), strokeWidth, markColor),
            )
            // The second line's centre sits 2.5 stroke widths above the first's.
            MarkStyle.doubleUnderline -> listOf(
                MarkShape.Line(horizontal(rect.maxY - strokeWidth / 2), strokeWidth, markColor),
                MarkShape.Line(horizontal(rect.maxY - strokeWidth * 3), strokeWidth, markColor),
            )
            MarkStyle.dottedUnderline -> listOf(
                MarkShape.Line(horizontal(rect.maxY - strokeWidth / 2), strokeWidth * 1.3, markColor, listOf(0.01, strokeWidth * 2.6)),
            )
            MarkStyle.dashedUnderline -> listOf(
                MarkShape.Line(horizontal(rect.maxY - strokeWidth / 2), strokeWidth, markColor, listOf(strokeWidth * 4, strokeWidth * 2.5)),
            )
            MarkStyle.wavy -> {
                // The period is at least 3 units. Each step spans one period with its control
                // point alternately above and below the base, and the last step is clipped to
                // maxX; for example, width 10 with period 4 gives steps ending at 4, 8 and 10. A
                // run of zero or negative width yields no curves.
                val period = max(rect.height * 0.22, 3.0)
                val baseY = rect.maxY - period / 2
                val curves = mutableListOf<Pair<Pair<Double, Double>, Pair<Double, Double>>>()
                var x = rect.minX
                var up = true
                while (x < rect.maxX) {
                    val next = min(x + period, rect.maxX)
                    curves += Pair((x + next) / 2, if (up) baseY - period / 2 else baseY + period / 2) to (next to baseY)
                    x = next
                    up = !up
                }
                listOf(MarkShape.Wave(rect.minX to baseY, curves, strokeWidth, markColor))
            }
            MarkStyle.strike -> listOf(
                MarkShape.Line(horizontal(rect.centerY), strokeWidth, markColor),
            )
            MarkStyle.box -> listOf(
                MarkShape.Outline(PageRect(rect.minX - 2, rect.minY - 1, rect.maxX + 2, rect.maxY + 1), min(3 * cornerRadius.toDouble(), rect.height / 4), strokeWidth, markColor),
            )
            // Grows the box by 0.3 of the height on each side and 0.15 of the height vertically,
            // with a corner radius of 0.65 of the height.
            MarkStyle.circle -> listOf(
                MarkShape.Outline(PageRect(rect.minX - rect.height * 0.3, rect.minY - rect.height * 0.15, rect.maxX + rect.height * 0.3, rect.maxY + rect.height * 0.15), rect.height * 0.65, strokeWidth, markColor),
            )
            MarkStyle.emphasisDots -> {
                // A dotCount below 1 still draws one dot. Each dot is centred in an equal slot of
                // the width, with weight capped at 1.6 and a gap of 0.4 diameters below the text.
                val count = max(dotCount, 1)
                val spacing = rect.width / count
                val dotDiameter = max(rect.height * 0.14, 1.6) * min(style.weightOrDefault, 1.6)
                val centreY = rect.maxY + dotDiameter * 0.4 + dotDiameter / 2
                (0 until count).map { i -> MarkShape.Dot(rect.minX + spacing * (i + 0.5), centreY, dotDiameter / 2, markColor) }
            }
            // Draws a faint ink wash at alpha 0.18 plus an underline at 0.7 of the stroke width.
            MarkStyle.colouredWords -> listOf(
                MarkShape.Fill(rect, 0.0, markColor.withAlpha(0.18)),
                MarkShape.Line(horizontal(rect.maxY - strokeWidth / 2), strokeWidth * 0.7, markColor),
            )
        }
    }
}
