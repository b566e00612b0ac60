/*
 * Turns a stored page shape into geometry to draw. buildPath expands the shape's points into a
 * polyline according to its kind: it smooths curves into cubic Béziers, rounds polygon corners
 * with circular arcs and samples ellipses. arrowheads builds triangular caps for line-like shapes,
 * and shortenedLine calls it first to decide whether to pull a two-point line's ends back under
 * those caps. dashPattern maps a line style to dash lengths, and every function is stateless.
 */
package com.garrelia.core.markup

/** How a shape's path turns into points to draw. */
object ShapePathBuilder {

    /** The polyline a shape should be drawn as. */
    fun buildPath(shape: PageShape): List<InkVector> {
        val points = shape.points
        return when (shape.kind) {
            ShapeKind.line, ShapeKind.polyline -> points
            ShapeKind.curve -> {
                if (points.size < 2) return points
                val out = mutableListOf(points[0])
                // Each segment gets control points from its neighbours, with indices clamped at
                // the ends. For points (0,0),(6,0),(12,6), segment 0 gets c1=(1,0) and
                // c2=(6,0)-(12,6)/6=(4,-1). The output has 1+12·(n−1) points.
                for (i in 0 until points.lastIndex) {
                    val p0 = points[maxOf(i - 1, 0)]
                    val p1 = points[i]
                    val p2 = points[i + 1]
                    val p3 = points[minOf(i + 2, points.lastIndex)]
                    val c1 = p1 + (p2 - p0) / 6.0
                    val c2 = p2 - (p3 - p1) / 6.0
                    out.addAll(bezierCurve(p1, c1, c2, p2, steps = 12))
                }
                out
            }
            ShapeKind.polygon -> {
                if (points.size < 3) return points
                // A null corner counts as 0, and any radius up to 0.5 leaves the polygon sharp.
                val radius = shape.corner ?: 0.0
                if (radius <= 0.5) return points
                val out = mutableListOf<InkVector>()
                val n = points.size
                // Running i up to n wraps the indices, so every vertex is b once, with points[0]
                // coming last.
                for (i in 1..n) {
                    val a = points[i - 1]
                    val b = points[i % n]
                    val c = points[(i + 1) % n]
                    // The radius is capped at half the shorter adjacent side, so radius 10 with
                    // sides 8 and 30 becomes 4.
                    val local = minOf(radius, minOf(a.distanceTo(b), b.distanceTo(c)) / 2.0)
                    val end = b.moveToward(c, 0.5)
                    out.addAll(roundedCorner(a, b, end, local))
                }
                out
            }
            ShapeKind.ellipse -> {
                if (points.size < 3) return points
                // points[1] and points[2] are axis vectors measured from the center. The 96
                // samples stop short of 2π, so the first point is not repeated.
                val center = points[0]
                val rx = points[1] - center
                val ry = points[2] - center
                (0 until 96).map {
                    val theta = (it.toDouble() / 96.0) * 2.0 * Math.PI
                    center + rx * kotlin.math.cos(theta) + ry * kotlin.math.sin(theta)
                }
            }
        }
    }

    private fun roundedCorner(start: InkVector, corner: InkVector, end: InkVector, radius: Double): List<InkVector> {
        val toStart = (start - corner).normalized()
        val toEnd = (end - corner).normalized()
        // The dot product is clamped so that rounding can't push acos outside its domain.
        val angle = kotlin.math.acos(
            (toStart.dot(toEnd)).coerceIn(-1.0, 1.0)
        )
        // A zero radius, or edges that are nearly straight or folded back, yields just the corner.
        if (radius <= 0 || angle < 0.001 || kotlin.math.abs(angle - Math.PI) < 0.001) {
            return listOf(corner)
        }
        // The tangent points sit r/tan(θ/2) from the corner. For a right angle with r=4 that
        // distance is 4, and the center lies 4/sin(π/4)≈5.66 along the bisector.
        val tangentLength = radius / kotlin.math.tan(angle / 2.0)
        val p1 = corner + toStart * tangentLength
        val p2 = corner + toEnd * tangentLength
        val bisector = (toStart + toEnd).normalized()
        val centerDistance = radius / kotlin.math.sin(angle / 2.0)
        val center = corner + bisector * centerDistance
        val a1 = kotlin.math.atan2(p1.y - center.y, p1.x - center.x)
        val a2 = kotlin.math.atan2(p2.y - center.y, p2.x - center.x)
        // Wrapping delta into [−π, π] makes the arc take the short way between the tangent points.
        var delta = a2 - a1
        while (delta > Math.PI) delta -= 2 * Math.PI
        while (delta < -Math.PI) delta += 2 * Math.PI
        val steps = 8
        // This gives 9 points, which include both tangent points.
        return (0..steps).map {
            val angleAt = a1 + delta * it / steps
            InkVector(
                center.x + kotlin.math.cos(angleAt) * radius,
                center.y + kotlin.math.sin(angleAt) * radius,
            )
        }
    }

    private fun bezierCurve(
        p0: InkVector,
        c1: InkVector,
        c2: InkVector,
        p3: InkVector,
        steps: Int,
    ): List<InkVector> = (1..steps).map {
        val t = it.toDouble() / steps
        val mt = 1 - t
        (p0 * (mt * mt * mt)) +
            (c1 * (3 * mt * mt * t)) +
            (c2 * (3 * mt * t * t)) +
            (p3 * (t * t * t))
    }

    /** Arrowheads to draw, as filled outlines. `tip`, `base1`, `base2`. */
    fun arrowheads(shape: PageShape): List<List<InkVector>> {
        val points = shape.points
        if (points.size < 2) return emptyList()
        if (shape.kind !in setOf(ShapeKind.line, ShapeKind.polyline, ShapeKind.curve)) {
            return emptyList()
        }
        // Cap length scales with width but never drops below 3.4, so width 2 gives 6.8.
        val size = maxOf(shape.width, 1.0) * 3.4
        val shapes = mutableListOf<List<InkVector>>()
        // The end cap, built from the last two points, is added before the start cap.
        if (shape.endArrow == true) {
            shapes.add(
                arrowCap(
                    size = size,
                    tip = points.last(),
                    neighbor = points[points.size - 2],
                )
            )
        }
        if (shape.startArrow == true) {
            shapes.add(arrowCap(size = size, tip = points[0], neighbor = points[1]))
        }
        return shapes
    }

    private fun arrowCap(size: Double, tip: InkVector, neighbor: InkVector): List<InkVector> {
        val back = (tip - neighbor).normalized()
        val perp = back.perpendicular()
        // The base sits size back from the tip, and its half-width is 0.55·size.
        val base = tip - back * size
        return listOf(
            tip,
            base + perp * (size * 0.55),
            base - perp * (size * 0.55),
        )
    }

    /** The shaft's polyline, shortened back from the tip when a head is drawn. */
    fun shortenedLine(shape: PageShape): List<InkVector> {
        // Shapes without caps, and anything other than a two-point line, are drawn unshortened.
        if (arrowheads(shape).isEmpty()) return buildPath(shape)
        if (shape.kind != ShapeKind.line || shape.points.size != 2) {
            return buildPath(shape)
        }
        val p0 = shape.points[0]
        val p1 = shape.points[1]
        // The inset is always shorter than the cap length from arrowheads, so the shaft ends
        // inside the head. For width 2 the inset is 5.2 against a cap length of 6.8.
        val inset = maxOf(shape.width, 0.2) * 2.6
        val dir = (p1 - p0).normalized()
        val newP0 = if (shape.startArrow == true) p0 + dir * inset else p0
        val newP1 = if (shape.endArrow == true) p1 - dir * inset else p1
        return listOf(newP0, newP1)
    }

    /** Dash pattern for a style, scaled to the line width. */
    fun dashPattern(style: LineStyle, width: Double): DoubleArray? = when (style) {
        // Null means an undashed stroke.
        LineStyle.solid, LineStyle.e -> null
        LineStyle.dashed -> doubleArrayOf(width * 3.0, width * 2.0)
        // The near-zero dash is followed by gaps of twice the width.
        LineStyle.dotted -> doubleArrayOf(0.01, width * 2.0)
    }
}
