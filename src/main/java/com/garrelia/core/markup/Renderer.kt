package com.garrelia.core.markup

import kotlin.math.ceil
import kotlin.math.max

/** Geometry helpers for drawing ink: point-in-polygon tests and even resampling of a stroke. */
object Renderer {

    /** The outline polygons of [ink], as drawn. */
    fun render(ink: InkStroke): InkGeometry.Outline = InkOutliner.outline(ink)

    /** Even-odd test of whether [point] lies inside [polygon]; fewer than three corners enclose nothing. */
    fun pointInPolygon(polygon: List<InkVector>, point: InkVector): Boolean {
        if (polygon.size < 3) return false
        var inside = false
        var j = polygon.size - 1
        for (i in polygon.indices) {
            val a = polygon[i]
            val b = polygon[j]
            // A ray to the right of the point crosses edge a–b when the edge spans the point's y.
            if ((a.y > point.y) != (b.y > point.y) &&
                point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x
            ) inside = !inside
            j = i
        }
        return inside
    }

    /**
     * The polyline through [points] sampled every [spacing] units (at least once per segment),
     * keeping the given samples and interpolating time and the optional signals between them.
     */
    fun resample(points: List<InkPoint>, spacing: Double = 2.0): List<InkPoint> {
        if (points.size < 2) return points
        val out = mutableListOf(points.first())
        for ((a, b) in points.zipWithNext()) {
            val length = InkVector(a.x, a.y).distanceTo(InkVector(b.x, b.y))
            val steps = max(1, ceil(length / spacing).toInt())
            for (k in 1..steps) out += lerp(a, b, k.toDouble() / steps)
        }
        return out
    }

    private fun lerp(a: InkPoint, b: InkPoint, f: Double): InkPoint {
        fun mix(u: Double, v: Double) = u + (v - u) * f
        // An optional signal present at only one end is taken from that end.
        fun mix(u: Double?, v: Double?) = if (u != null && v != null) mix(u, v) else u ?: v
        if (f >= 1.0) return b
        return InkPoint(
            x = mix(a.x, b.x), y = mix(a.y, b.y), t = mix(a.t, b.t),
            size = mix(a.size, b.size), force = mix(a.force, b.force),
            azimuth = mix(a.azimuth, b.azimuth), altitude = mix(a.altitude, b.altitude),
            opacity = mix(a.opacity, b.opacity), roll = mix(a.roll, b.roll),
        )
    }
}
