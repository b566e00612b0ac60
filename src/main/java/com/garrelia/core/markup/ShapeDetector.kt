/*
 * Classifies a freehand stroke into a geometric shape and returns idealized points plus a name
 * key. detect first drops near-duplicate points and rejects tiny strokes, then branches. When the
 * ends nearly meet, it tests the stroke as a polygon (simplify, mergeClose, fitsPolyline,
 * hasSharpCorner, fitRectangle) and as an ellipse (fitEllipse). Otherwise it tries a straight
 * line, then a smooth polyline, and falls back to a simplified curve. Thresholds scale with the
 * bounding-box diagonal, with absolute minimums for small strokes, and displayName turns the name
 * key into a localized label.
 */
package com.garrelia.core.markup

import com.garrelia.core.localization.localized
import com.garrelia.core.model.roundHalfUp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Recognizes freehand strokes and turns them into clean geometric shapes:
 * closed strokes become polygons or ellipses, open ones lines, polylines or curves.
 */
object ShapeDetector {
    /**
     * Points depend on kind: polygon corners in order, two line endpoints, or for an ellipse the
     * center followed by the ends of its two semi-axes.
     */
    data class Result(
        val kind: ShapeKind,
        val points: List<InkVector>,
        val name: String,
    )

    /**
     * Returns null for too-small strokes or for closed strokes matching neither polygon nor
     * ellipse; an open stroke that passes the size checks always gets a result.
     */
    fun detect(points: List<InkVector>): Result? {
        /**
         * Keeps a point only if it is at least 0.5 from the last kept one; the first point always
         * passes because lastOrNull is null and null != false.
         */
        val stroke = points.fold(mutableListOf<InkVector>()) { acc, point ->
            if (acc.lastOrNull()?.let { it.distanceTo(point) >= 0.5 } != false) acc += point
            acc
        }
        if (stroke.size < 2) return null

        val length = stroke.zipWithNext().sumOf { (a, b) -> a.distanceTo(b) }
        val box = InkRect.boundsOf(stroke)
        /**
         * A path under 12 long or a box diagonal under 8 is treated as a tap, not a shape.
         */
        if (length < 12.0 || box.diagonal < 8.0) return null

        val closeGap = stroke.first().distanceTo(stroke.last())
        /**
         * Example: length 200 and diagonal 60 give a gap limit of max(24, 14) = 24, and 200 > 96
         * passes the second test, so a gap under 24 counts as closed.
         */
        if (closeGap < max(length * 0.12, 14.0) && length > box.diagonal * 1.6) {
            // Appending the start point makes the closing edge part of the contour; this is
            // skipped when the ends already coincide.
            val contour = if (closeGap > 0.5) stroke + stroke.first() else stroke
            // Because the contour starts and ends at the same spot, the last corner usually
            // duplicates the first and is dropped just below.
            var corners = simplify(contour, max(box.diagonal * 0.06, 4.0)).toMutableList()
            if (corners.size > 1 && corners.first().distanceTo(corners.last()) < max(box.diagonal * 0.12, 6.0)) {
                corners.removeAt(corners.lastIndex)
            }
            corners = mergeClose(corners, box.diagonal * 0.08).toMutableList()

            val ellipse = fitEllipse(stroke)
            // A polygon needs 3 to 8 corners, a good fit when the corners are joined back to the
            // first, and at least one angle under 150°.
            val isPolygon = corners.size in 3..8 &&
                fitsPolyline(contour, corners + corners.first(), max(box.diagonal * 0.045, 3.0)) &&
                hasSharpCorner(corners)
            when {
                // Many-sided polygons that also fit an ellipse closely are treated as ellipses.
                isPolygon && !(ellipse != null && ellipse.error <= 0.05 && corners.size > 4) -> {
                    return when (corners.size) {
                        3 -> Result(ShapeKind.polygon, corners, "triangle")
                        // Four corners become a rectangle only if fitRectangle accepts every
                        // angle; otherwise they are kept as drawn.
                        4 -> fitRectangle(corners)
                            ?.let { Result(ShapeKind.polygon, it, "rectangle") }
                            ?: Result(ShapeKind.polygon, corners, "quadrilateral")
                        else -> Result(ShapeKind.polygon, corners, "polygon")
                    }
                }
                // The ellipse is accepted when its mean normalized radial error is under 0.14.
                ellipse != null && ellipse.error < 0.14 ->
                    return Result(ShapeKind.ellipse, ellipse.points, if (ellipse.isCircle) "circle" else "ellipse")
                isPolygon -> return Result(ShapeKind.polygon, corners, "polygon")
            }
            // Closed strokes never fall through to the line, polyline or curve tests.
            return null
        }

        val first = stroke.first()
        val last = stroke.last()
        /**
         * Example: a chord of 100 allows points to stray up to 5.5 from it, while a chord of 20
         * still allows 2.5.
         */
        if (first.distanceTo(last) > 8.0 && stroke.maxOf { it.distanceToSegment(first, last) } <= max(first.distanceTo(last) * 0.055, 2.5)) {
            return Result(ShapeKind.line, snappedLine(first, last), "line")
        }

        /**
         * Accepted only with 3 to 6 vertices, a tight fit, and every interior angle under 140°, so
         * each vertex is a real turn of more than 40°.
         */
        val polyline = simplify(stroke, max(box.diagonal * 0.025, 2.5))
        if (polyline.size in 3..6 && fitsPolyline(stroke, polyline, max(box.diagonal * 0.02, 2.0)) && isSmoothPolyline(polyline)) {
            return Result(ShapeKind.polyline, polyline, "polyline")
        }

        /**
         * The finest tolerance keeps the most detail; if only the two ends survive, the curve is
         * just those endpoints.
         */
        val curve = simplify(stroke, max(box.diagonal * 0.015, 1.5)).takeIf { it.size >= 3 } ?: listOf(first, last)
        return Result(ShapeKind.curve, curve, "curve")
    }

    /** Snaps a straight stroke to the nearest 15° direction when it lies within 4° of it. */
    private fun snappedLine(first: InkVector, last: InkVector): List<InkVector> {
        val step = PI / 12.0
        // Example: a 47° stroke is 3.13 steps of 15°, which rounds to 3 and gives 45°; the 2°
        // difference is under π/45 (4°), so it snaps.
        val angle = roundHalfUp((last - first).angle() / step) * step
        if (abs((last - first).angle() - angle) >= PI / 45.0) return listOf(first, last)
        // The snapped segment keeps the drawn length and is rotated about the point halfway
        // between the original ends.
        val half = first.distanceTo(last) / 2.0
        val center = first.moveToward(last, 0.5)
        val direction = InkVector(cos(angle), sin(angle)) * half
        return listOf(center - direction, center + direction)
    }

    /** Ramer–Douglas–Peucker simplification keeping points farther than [epsilon] from the chord. */
    fun simplify(points: List<InkVector>, epsilon: Double): List<InkVector> {
        // Two or fewer points are returned unchanged.
        if (points.size <= 2) return points
        val marked = BooleanArray(points.size).also {
            it[0] = true
            it[it.lastIndex] = true
        }
        // An explicit stack avoids recursion on long strokes; output order comes from the marked
        // flags, not from stack order.
        val stack = ArrayDeque<Pair<Int, Int>>().apply { addLast(0 to points.lastIndex) }
        while (stack.isNotEmpty()) {
            val (start, end) = stack.removeLast()
            if (end <= start + 1) continue
            var splitAt = start
            var maxDistance = 0.0
            for (index in (start + 1) until end) {
                val distance = points[index].distanceToSegment(points[start], points[end])
                if (distance > maxDistance) {
                    maxDistance = distance
                    splitAt = index
                }
            }
            // If even the farthest interior point lies within epsilon, the whole span collapses to
            // its two ends.
            if (maxDistance > epsilon) {
                marked[splitAt] = true
                stack.addLast(start to splitAt)
                stack.addLast(splitAt to end)
            }
        }
        return points.indices.filter { marked[it] }.map { points[it] }
    }

    /**
     * Replaces a point closer than threshold to the previous output point with the point halfway
     * between them, so a cluster shrinks to one; then, treating the list as a ring, it folds a
     * close last point into the first.
     */
    private fun mergeClose(points: List<InkVector>, threshold: Double): List<InkVector> {
        val out = mutableListOf<InkVector>()
        for (point in points) {
            val previous = out.lastOrNull()
            if (previous != null && previous.distanceTo(point) < threshold) {
                out[out.lastIndex] = previous.moveToward(point, 0.5)
            } else {
                out += point
            }
        }
        if (out.size > 2 && out.first().distanceTo(out.last()) < threshold) {
            val last = out.removeAt(out.lastIndex)
            out[0] = out[0].moveToward(last, 0.5)
        }
        return out
    }

    /**
     * Any single point farther than 2.2 times the allowed average fails the fit, so one wild
     * excursion can't hide behind a good mean; an empty raw list gives NaN, which compares false.
     */
    private fun fitsPolyline(raw: List<InkVector>, model: List<InkVector>, maxAverageError: Double): Boolean {
        if (model.size < 2) return false
        var total = 0.0
        for (point in raw) {
            val error = model.zipWithNext().minOf { (a, b) -> point.distanceToSegment(a, b) }
            if (error > maxAverageError * 2.2) return false
            total += error
        }
        return total / raw.size <= maxAverageError
    }

    /**
     * Returns 0 to π, where π means the three points are collinear; clamping keeps acos defined
     * when rounding pushes the dot product past ±1.
     */
    private fun internalAngle(previous: InkVector, vertex: InkVector, next: InkVector): Double =
        acos(((previous - vertex).normalized().dot((next - vertex).normalized())).coerceIn(-1.0, 1.0))

    private fun isSmoothPolyline(points: List<InkVector>): Boolean {
        if (points.size < 3) return false
        return (1 until points.lastIndex).all { index ->
            internalAngle(points[index - 1], points[index], points[index + 1]) < PI * 140.0 / 180.0
        }
    }

    private fun hasSharpCorner(points: List<InkVector>): Boolean {
        val n = points.size
        // The indices wrap with modulo, so the first and last corners count as neighbours.
        return (0 until n).any { index ->
            internalAngle(points[(index - 1 + n) % n], points[index], points[(index + 1) % n]) < PI * 150.0 / 180.0
        }
    }

    private fun fitRectangle(points: List<InkVector>): List<InkVector>? {
        // Rejects the shape when any corner's |cos| exceeds cos 72°, meaning an angle outside
        // roughly 72° to 108°.
        if ((0 until 4).any { index ->
                abs((points[(index + 3) % 4] - points[index]).normalized().dot((points[(index + 1) % 4] - points[index]).normalized())) > cos(PI * 72.0 / 180.0)
            }) return null

        val longest = (0 until 4)
            .map { points[it] to points[(it + 1) % 4] }
            .maxBy { (a, b) -> a.distanceTo(b) }
        // The longest edge sets the orientation and snaps to a multiple of 90° when within 5°.
        var angle = (longest.second - longest.first).angle()
        val snapped = roundHalfUp(angle / (PI / 2.0)) * (PI / 2.0)
        if (abs(angle - snapped) < PI / 36.0) angle = snapped

        // Dividing by 4.0 requires exactly four points; the aligned bounding box is rotated back
        // about this mean.
        val center = points.fold(InkVector.zero()) { acc, point -> acc + point } / 4.0
        val aligned = points.map { it.rotateAround(-angle, center) }
        val box = InkRect.boundsOf(aligned)
        val corners = listOf(
            InkVector(box.minX, box.minY),
            InkVector(box.maxX, box.minY),
            InkVector(box.maxX, box.maxY),
            InkVector(box.minX, box.maxY),
        )
        return corners.map { it.rotateAround(angle, center) }
    }

    private data class Fitted(val points: List<InkVector>, val error: Double, val isCircle: Boolean)

    private fun fitEllipse(points: List<InkVector>): Fitted? {
        if (points.size < 8) return null
        /**
         * The principal axis comes from second moments: half of atan2(2·covariance, varX − varY).
         */
        val center = points.fold(InkVector.zero()) { acc, point -> acc + point } / points.size.toDouble()
        var xx = 0.0
        var yy = 0.0
        var xy = 0.0
        for (point in points) {
            val relative = point - center
            xx += relative.x * relative.x
            yy += relative.y * relative.y
            xy += relative.x * relative.y
        }
        val size = points.size.toDouble()
        val angle = 0.5 * atan2(2.0 * (xy / size), (xx / size) - (yy / size))

        val axisA = InkVector(cos(angle), sin(angle))
        val axisB = axisA.perpendicular()
        var maxA = 0.0
        var maxB = 0.0
        for (point in points) {
            val relative = point - center
            maxA = max(maxA, abs(relative.dot(axisA)))
            maxB = max(maxB, abs(relative.dot(axisB)))
        }

        var varianceA = 0.0
        var varianceB = 0.0
        for (point in points) {
            val relative = point - center
            varianceA += relative.dot(axisA) * relative.dot(axisA)
            varianceB += relative.dot(axisB) * relative.dot(axisB)
        }
        /**
         * Each semi-axis averages the farthest extent with sqrt(2·variance); for points evenly
         * spread on an ellipse the mean squared projection is a²/2, so both estimates give a.
         */
        val a = (maxA + sqrt(varianceA * 2.0 / size)) / 2.0
        val b = (maxB + sqrt(varianceB * 2.0 / size)) / 2.0
        if (a <= 2.0 || b <= 2.0) return null

        var error = 0.0
        for (point in points) {
            val relative = point - center
            val normalizedA = relative.dot(axisA) / a
            val normalizedB = relative.dot(axisB) / b
            // The error is the mean |r − 1| of the normalized radius: 0 for a perfect ellipse, and
            // 0.1 means points stray about 10% of the radius.
            error += abs(sqrt((normalizedA * normalizedA) + (normalizedB * normalizedB)) - 1.0)
        }
        error /= size

        /**
         * Example: a = 50 and b = 45 give a ratio of 0.9 and a circle of radius 47.5, with
         * axis-aligned handle points.
         */
        if (min(a, b) / max(a, b) > 0.86) {
            val radius = (a + b) / 2.0
            return Fitted(listOf(center, center + InkVector(radius, 0.0), center + InkVector(0.0, radius)), error, true)
        }

        var axisAngle = angle
        val snapped = roundHalfUp(angle / (PI / 2.0)) * (PI / 2.0)
        /**
         * The ellipse axis snaps to a multiple of 90° when within 6° (π/30).
         */
        if (abs(angle - snapped) < PI / 30.0) axisAngle = snapped
        val snappedAxisA = InkVector(cos(axisAngle), sin(axisAngle))
        val snappedAxisB = snappedAxisA.perpendicular()
        return Fitted(
            points = listOf(center, center + snappedAxisA * a, center + snappedAxisB * b),
            error = error,
            isCircle = false,
        )
    }

    /**
     * Unknown keys, including "polygon" and "quadrilateral" from detect, fall back to "Shape".
     */
    fun displayName(name: String): String = when (name) {
        "rectangle" -> "Rectangle"
        "triangle" -> "Triangle"
        "circle" -> "Circle"
        "ellipse" -> "Ellipse"
        "polyline" -> "Lines"
        "curve" -> "Curve"
        "line" -> "Line"
        else -> "Shape"
    }.localized()
}
