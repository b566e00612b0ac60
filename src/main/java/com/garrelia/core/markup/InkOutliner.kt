package com.garrelia.core.markup

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Turns a stroke's samples into the filled outline it is drawn as. The width at a sample is the
 * sample's size (else the stroke width), varied by pen pressure as far as the stroke's
 * sensitivity allows; a fountain pen is also thinner where it moves along its nib. Pens and
 * pencils get round ends, highlighter and tape square ones. A pencil stroke is cut into pieces
 * by the sample opacity (pressure when there is none), each piece its own polygon.
 */
object InkOutliner {

    fun outline(stroke: InkStroke): InkGeometry.Outline {
        val points = dedupe(stroke.points)
        if (points.isEmpty()) return InkGeometry.Outline(emptyList())
        val radii = points.indices.map { radiusAt(stroke, points, it) }
        val round = stroke.brushType == BrushType.pen || stroke.brushType == BrushType.pencil
        if (stroke.brushType != BrushType.pencil) {
            return InkGeometry.Outline(listOf(InkGeometry.Polygon(ribbon(points, radii, round))))
        }
        // Pencil: runs of samples at the same shade (in tenths) share a polygon; neighbouring
        // runs share their boundary sample so the pieces join.
        val shades = points.map { p -> (((p.opacity ?: p.force ?: 0.8).coerceIn(0.1, 1.0)) * 10).toInt() / 10.0 }
        val polygons = mutableListOf<InkGeometry.Polygon>()
        var start = 0
        for (i in 1..points.size) {
            if (i == points.size || shades[i] != shades[start]) {
                val end = minOf(i, points.size - 1)
                polygons += InkGeometry.Polygon(
                    ribbon(points.subList(start, end + 1), radii.subList(start, end + 1), round),
                    shades[start],
                )
                start = i
            }
        }
        return InkGeometry.Outline(polygons)
    }

    // Consecutive samples at the same spot add nothing and would have no direction.
    private fun dedupe(points: List<InkPoint>): List<InkPoint> = points.fold(mutableListOf()) { acc, p ->
        if (acc.isEmpty() || abs(acc.last().x - p.x) > 1e-6 || abs(acc.last().y - p.y) > 1e-6) acc.add(p)
        acc
    }

    private fun radiusAt(stroke: InkStroke, points: List<InkPoint>, i: Int): Double {
        val p = points[i]
        var r = (p.size ?: stroke.width) / 2
        val sensitivity = stroke.sensitivity ?: 0.5
        p.force?.let { force ->
            // Half pressure leaves the width alone; full pressure widens by the sensitivity.
            r *= 1 + sensitivity * (force.coerceIn(0.0, 1.0) * 2 - 1)
        }
        if (stroke.tool == PenType.fountainPen && points.size > 1) {
            val a = points[maxOf(i - 1, 0)]
            val b = points[minOf(i + 1, points.size - 1)]
            val direction = InkVector(b.x - a.x, b.y - a.y).angle()
            // A nib turned with the pen's roll follows it; otherwise it keeps its set angle.
            val nib = if (stroke.followsRoll == true && p.roll != null) p.roll else stroke.nibAngle ?: (0.25 * PI)
            val flatness = stroke.flatness ?: 0.35
            r *= 1 - flatness * abs(cos(direction - nib))
        }
        return max(r, 0.25)
    }

    private fun ribbon(points: List<InkPoint>, radii: List<Double>, round: Boolean): List<InkVector> {
        val centres = points.map { InkVector(it.x, it.y) }
        if (centres.size == 1) return circle(centres[0], radii[0])
        val normals = centres.indices.map { i ->
            val a = centres[maxOf(i - 1, 0)]
            val b = centres[minOf(i + 1, centres.size - 1)]
            (b - a).normalized().perpendicular()
        }
        val left = centres.indices.map { centres[it] + normals[it] * radii[it] }
        val right = centres.indices.map { centres[it] - normals[it] * radii[it] }
        val out = mutableListOf<InkVector>()
        out += left
        out += cap(centres.last(), normals.last(), radii.last(), round, forward = true)
        out += right.asReversed()
        out += cap(centres.first(), normals.first(), radii.first(), round, forward = false)
        return out
    }

    // The points around an end, from one side of the stroke to the other: a half circle for a
    // round end, the two corners one radius out for a square one.
    private fun cap(centre: InkVector, normal: InkVector, r: Double, round: Boolean, forward: Boolean): List<InkVector> {
        val side = if (forward) normal else normal * -1.0
        val out = side.perpendicular() * -1.0
        if (!round) return listOf(centre + side * r + out * r, centre - side * r + out * r)
        val start = side.angle()
        return (1 until 8).map { k ->
            val a = start - PI * k / 8
            centre + InkVector(cos(a), sin(a)) * r
        }
    }

    private fun circle(centre: InkVector, r: Double): List<InkVector> =
        (0 until 16).map { k -> centre + InkVector(cos(2 * PI * k / 16), sin(2 * PI * k / 16)) * r }
}
