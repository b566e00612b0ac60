/*
 * Converts text bounding boxes into drawing records for one mark style, and turns a drawn stroke
 * back into a text box. For each box, layoutMarks derives a font size, line width and baseline
 * offset from the box height, then picks the geometry for the style. It builds records through
 * three helpers: restyleStroke copies the incoming attributes, while buildBallPenStroke and
 * buildShape create fresh records. Afterwards, all records from one call share a group id when
 * there is more than one, and every stroke gets a new id. Coordinates are rounded to two decimals
 * and widths to three.
 */
package com.garrelia.core.markup

import com.garrelia.core.model.MarkStyle
import com.garrelia.core.model.roundHalfUp
import java.util.UUID
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Lays out marks as stroke and shape records. Every rewritten mark keeps the
 * decoded `color` and `z`; geometry is regenerated from the given bounds.
 */
object MarkupConverter {

    /**
     * Holds the output, with strokes and shapes kept apart; every map in both lists is read-only.
     */
    data class Laid(val strokes: List<JsonObject>, val shapes: List<JsonObject>)

    /** Mark styles that can be laid out. */
    val markTypes: List<MarkStyle> = listOf(
        MarkStyle.highlight, MarkStyle.marker, MarkStyle.underline,
        MarkStyle.doubleUnderline, MarkStyle.dottedUnderline, MarkStyle.dashedUnderline,
        MarkStyle.wavy, MarkStyle.strike, MarkStyle.box, MarkStyle.circle,
        MarkStyle.emphasisDots,
    )

    /**
     * Math.round rounds halves toward positive infinity, so roundTo(1.235, 2) works out as 123.5 →
     * 124 → 1.24, and roundTo(-1.235, 2) gives -1.23.
     */
    private fun roundTo(n: Double, dp: Int): Double {
        val base = 10.0.pow(dp)
        return Math.round(n * base) / base
    }

    private fun pointsToJson(points: List<Pair<Double, Double>>): JsonArray = JsonArray(
        points.map { JsonArray(listOf(JsonPrimitive(roundTo(it.first, 2)), JsonPrimitive(roundTo(it.second, 2)))) },
    )

    /** Render `bounds` as new stroke/shape records in `style`, taking colour and z from `attrs`. */
    fun layoutMarks(style: MarkStyle, bounds: List<PageRect>, attrs: JsonObject): Laid {
        val newStrokes = mutableListOf<LinkedHashMap<String, JsonElement>>()
        val newShapes = mutableListOf<LinkedHashMap<String, JsonElement>>()
        // The default applies when `color` is missing or is not a primitive; any primitive's text
        // is used as is.
        val color = (attrs["color"] as? JsonPrimitive)?.content ?: "#FFD60A59"
        // Keeps the first seven characters, the `#RRGGBB` part, and forces full opacity, so
        // "#11223344" becomes "#112233FF"; a shorter string just gets "FF" appended.
        val ink = color.take(7) + "FF"
        val z = attrs["z"]

        for (bb in bounds) {
            // Box height stands in for font size, floored at 2. For a height of 10, lw = max(0.8,
            // 1.2) = 1.2 and `below` = maxY + 1.8; for a height of 20, lw = 1.6 and `below` = maxY
            // + 2.4.
            val fontSize = max(bb.maxY - bb.minY, 2.0)
            val centreY = (bb.minY + bb.maxY) / 2.0
            val lw = max(fontSize * 0.08, 1.2)
            val below = bb.maxY + lw * 1.5
            when (style) {
                // Highlights are laid as a single line at mid-height.
                MarkStyle.highlight, MarkStyle.colouredWords, MarkStyle.noMark -> {
                    // Only this branch passes a colour, so a missing `color` attribute is filled
                    // with the default.
                    newStrokes.add(
                        restyleStroke(
                            attrs, max(fontSize * 1.05, 4.0),
                            listOf(bb.minX to centreY, bb.maxX to centreY), color,
                        ),
                    )
                }
                // No colour is passed here, so the copied attributes keep whatever `color` they
                // had. The band sits 0.28 font sizes above the box bottom.
                MarkStyle.marker -> {
                    val best = restyleStroke(
                        attrs, max(fontSize * 0.5, 3.0),
                        listOf(bb.minX to bb.maxY - fontSize * 0.28, bb.maxX to bb.maxY - fontSize * 0.28),
                    )
                    newStrokes.add(best)
                }
                MarkStyle.underline -> {
                    newStrokes.add(buildBallPenStroke(ink, z, listOf(bb.minX to below, bb.maxX to below), lw))
                }
                // The second line sits 2.5 line widths below the first, using the same ink and
                // width.
                MarkStyle.doubleUnderline -> {
                    newStrokes.add(buildBallPenStroke(ink, z, listOf(bb.minX to below, bb.maxX to below), lw))
                    newStrokes.add(
                        buildBallPenStroke(
                            ink, z, listOf(bb.minX to below + lw * 2.5, bb.maxX to below + lw * 2.5), lw,
                        ),
                    )
                }
                MarkStyle.dottedUnderline, MarkStyle.dashedUnderline -> {
                    newStrokes.add(
                        buildBallPenStroke(
                            ink, z, listOf(bb.minX to below, bb.maxX to below), lw,
                            pattern = if (style == MarkStyle.dottedUnderline) "dotted" else "dashed",
                        ),
                    )
                }
                MarkStyle.wavy -> {
                    val wavelength = fontSize * 0.5
                    val amplitude = fontSize * 0.1
                    // Samples eight points per wavelength, with at least 2 steps. A box 40 wide
                    // with fontSize 10 has wavelength 5, so 40 / 0.625 = 64 steps and 65 points. A
                    // zero-width box still yields 3 points at one x.
                    val steps = max(roundHalfUp((bb.maxX - bb.minX) / (wavelength / 8)).toInt(), 2)
                    val points = (0..steps).map { i ->
                        val x = bb.minX + (bb.maxX - bb.minX) * i / steps
                        // The sine phase is zero at minX, so y starts at below + amplitude and
                        // swings between `below` and below + 2·amplitude.
                        x to (below + amplitude + amplitude * sin(((x - bb.minX) / wavelength) * 2 * PI))
                    }
                    newStrokes.add(buildBallPenStroke(ink, z, points, lw))
                }
                MarkStyle.strike -> {
                    val y = centreY
                    newStrokes.add(buildBallPenStroke(ink, z, listOf(bb.minX to y, bb.maxX to y), lw))
                }
                MarkStyle.box -> {
                    // Pads the box by 0.12 font sizes on every side and lists the corners in order
                    // around the rectangle.
                    val pad = fontSize * 0.12
                    newShapes.add(
                        buildShape(
                            ink, z, kind = "polygon",
                            points = listOf(
                                (bb.minX - pad) to (bb.minY - pad),
                                (bb.maxX + pad) to (bb.minY - pad),
                                (bb.maxX + pad) to (bb.maxY + pad),
                                (bb.minX - pad) to (bb.maxY + pad),
                            ),
                            width = lw,
                        ),
                    )
                }
                MarkStyle.circle -> {
                    val cx = (bb.minX + bb.maxX) / 2.0
                    val cy = centreY
                    // The shape is described by its centre, a point one x-radius right and a point
                    // one y-radius down. A box 40 × 10 gives rx = 20·1.1 + 3 = 25 and ry = 7.5.
                    val rx = (bb.maxX - bb.minX) / 2 * 1.1 + fontSize * 0.3
                    val ry = fontSize / 2 * 1.5
                    newShapes.add(
                        buildShape(
                            ink, z, kind = "ellipse",
                            points = listOf(cx to cy, (cx + rx) to cy, cx to (cy + ry)),
                            width = lw,
                        ),
                    )
                }
                MarkStyle.emphasisDots -> {
                    // Places one single-point stroke per font-size step, starting half a step in,
                    // and uses the dot radius as the stroke width. A box 40 wide with fontSize 10
                    // gets dots at minX+5, 15, 25 and 35. A box narrower than half a font size
                    // gets none.
                    val spacing = fontSize
                    var dx = bb.minX + spacing / 2
                    while (dx <= bb.maxX) {
                        val radius = max(fontSize * 0.16, 2.0)
                        val dotY = bb.maxY + fontSize * 0.22
                        newStrokes.add(
                            buildBallPenStroke(ink, z, listOf(dx to dotY), radius),
                        )
                        dx += spacing
                    }
                }
            }
        }
        // Counts records across all bounds, so a lone record receives no group from this code.
        if (newStrokes.size + newShapes.size > 1) {
            val group = JsonPrimitive(UUID.randomUUID().toString().uppercase())
            newStrokes.forEach { it["group"] = group }
            newShapes.forEach { it["group"] = group }
        }
        // Overwrites any `id` copied from attrs by restyleStroke; shapes already got theirs in
        // buildShape.
        newStrokes.forEach { it["id"] = JsonPrimitive(UUID.randomUUID().toString().uppercase()) }
        return Laid(newStrokes.map { JsonObject(it) }, newShapes.map { JsonObject(it) })
    }

    /** Bounds of a long, flat stroke mark centred on its mean y, or null when it is too short or too tall. */
    fun toMarkBounds(attrs: JsonObject): PageRect? {
        val stroke = StrokeMark(attrs)
        val points = stroke.points
        if (points.size < 2) return null
        val bb = PageRect.boundsOf(points.map { it.x to it.y })
        val w = bb.maxX - bb.minX
        val h = bb.maxY - bb.minY
        // Rejects strokes 8 wide or less, and strokes not at least three times wider than tall.
        // For example, w = 30 and h = 12 fails because 30 < 36.
        if (w <= 8 || w < h * 3) return null
        val cy = points.sumOf { it.y } / points.size
        // The height equals the stroke width and is centred on the mean point y, not on the box
        // centre.
        return PageRect(bb.minX, cy - stroke.width / 2, bb.maxX, cy + stroke.width / 2)
    }

    /**
     * Builds a fresh record with sensitivity 0. `pattern` and `z` are added only when given, and
     * they follow the fixed keys in insertion order.
     */
    private fun buildBallPenStroke(
        color: String,
        z: JsonElement?,
        points: List<Pair<Double, Double>>,
        width: Double,
        pattern: String? = null,
    ): LinkedHashMap<String, JsonElement> {
        val out = linkedMapOf<String, JsonElement>(
            "tool" to JsonPrimitive("ballPen"),
            "color" to JsonPrimitive(color),
            "width" to JsonPrimitive(roundTo(width, 3)),
            "points" to pointsToJson(points),
            "sensitivity" to JsonPrimitive(0),
        )
        pattern?.let { out["pattern"] = JsonPrimitive(it) }
        z?.let { out["z"] = it }
        return out
    }

    /**
     * Copies every incoming attribute, then overrides width and points and drops `sensitivity`.
     * Colour is replaced only when one is passed.
     */
    private fun restyleStroke(
        attrs: JsonObject,
        width: Double,
        points: List<Pair<Double, Double>>,
        color: String? = null,
    ): LinkedHashMap<String, JsonElement> {
        val out = LinkedHashMap<String, JsonElement>(attrs)
        out["width"] = JsonPrimitive(roundTo(width, 3))
        out.remove("sensitivity")
        if (color != null) out["color"] = JsonPrimitive(color)
        out["points"] = pointsToJson(points)
        return out
    }

    private fun buildShape(
        color: String,
        z: JsonElement?,
        kind: String,
        points: List<Pair<Double, Double>>,
        width: Double,
    ): LinkedHashMap<String, JsonElement> {
        // Shapes carry their own id and always use a solid pattern, whatever the style.
        val out = linkedMapOf<String, JsonElement>(
            "id" to JsonPrimitive(UUID.randomUUID().toString().uppercase()),
            "kind" to JsonPrimitive(kind),
            "points" to pointsToJson(points),
            "color" to JsonPrimitive(color),
            "width" to JsonPrimitive(roundTo(width, 3)),
            "pattern" to JsonPrimitive("solid"),
        )
        z?.let { out["z"] = it }
        return out
    }
}
