package com.garrelia.core.reader

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Geometry of the page-turn peel for a page of size `width × height`
 * sitting at `(left, top)`, peeled from its top or bottom edge.
 */
data class PagePeel(
    val left: Double,
    val top: Double,
    val width: Double,
    val height: Double,
    val edge: Edge,
) {
    enum class Edge { top, bottom }

    data class Point(val x: Double, val y: Double)

    /** A 2‑D affine transform: matrix entries `a`, `b`, `c`, `d` and the
     * translation `tx`, `ty`. */
    data class Transform(
        val a: Double,
        val b: Double,
        val c: Double,
        val d: Double,
        val tx: Double,
        val ty: Double,
    ) {
        companion object {
            val identity = Transform(1.0, 0.0, 0.0, 1.0, 0.0, 0.0)
        }
    }

    val right get() = left + width
    val bottom get() = top + height
    private val midX get() = left + width / 2

    /** The center of the peeled edge. */
    val edgeCenter: Point
        get() = Point(midX, if (edge == Edge.top) top else bottom)

    /** The edge center moved by twice the vertical drag offset; the offset
     * is clamped to the page height in the peel's direction. */
    fun fingerEdgePoint(dx: Double, dy: Double): Point {
        val c = edgeCenter
        // Only the vertical offset counts: a top peel keeps dy within 0…height, a bottom peel
        // within -height…0. Doubling lets full travel reach completeEdgePoint, e.g. height 800 and
        // dy 900 give y = top + 1600.
        val f = if (edge == Edge.top) min(max(dy, 0.0), height) else max(min(dy, 0.0), -height)
        return Point(c.x, c.y + 2 * f)
    }

    /** Where the peeled edge ends once the page is fully turned: two page
     * heights past its start. */
    val completeEdgePoint: Point
        get() = Point(midX, if (edge == Edge.top) top + 2 * height else bottom - 2 * height)

    /**
     * Whether the peel has gone far enough: the fold must have moved at
     * least a quarter page from the edge, and the finger must lie within
     * [flickReach] of the opposite edge.
     */
    fun isPastFold(finger: Point, fold: Point, flickReach: Double): Boolean {
        // The fold must be at least half a page height from the edge center vertically, e.g. 400
        // for a height of 800.
        if (abs(fold.y - edgeCenter.y) / 2 < height * 0.25) return false
        return if (edge == Edge.top) finger.y >= bottom - flickReach else finger.y <= top + flickReach
    }

    /**
     * The part of the page rectangle on the edge center's side of the
     * perpendicular bisector between the edge center and [finger]; empty
     * when the two points nearly coincide or fewer than three vertices
     * remain.
     */
    fun clipPolygon(finger: Point): List<Point> {
        val c = edgeCenter
        val nx = c.x - finger.x; val ny = c.y - finger.y
        // Below half a unit the bisector has no usable direction, so nothing is clipped.
        if (hypot(nx, ny) <= 0.5) return emptyList()
        val mx = (c.x + finger.x) / 2; val my = (c.y + finger.y) / 2
        val corners = listOf(
            Point(left, top), Point(right, top),
            Point(right, bottom), Point(left, bottom),
        )
        // Positive on the edge center's side, since the normal points from the finger towards it;
        // zero on the bisector itself.
        fun side(p: Point) = (p.x - mx) * nx + (p.y - my) * ny
        val out = mutableListOf<Point>()
        for (i in corners.indices) {
            val s = corners[i]; val e = corners[(i + 1) % corners.size]
            val ss = side(s); val es = side(e)
            if (ss > 0) out += s
            // A sign change means this side crosses the bisector; the signs differ, so ss - es is
            // never zero and t stays within 0…1.
            if ((ss > 0) != (es > 0)) {
                val t = ss / (ss - es)
                out += Point(s.x + (e.x - s.x) * t, s.y + (e.y - s.y) * t)
            }
        }
        // Fewer than three points enclose no area.
        return if (out.size < 3) emptyList() else out
    }

    /** The reflection across the perpendicular bisector between the edge
     * center and [finger]; the identity when they nearly coincide. */
    fun reflectionAcross(finger: Point): Transform {
        val c = edgeCenter
        val dist = hypot(c.x - finger.x, c.y - finger.y)
        if (dist <= 0.5) return Transform.identity
        val ux = (c.x - finger.x) / dist; val uy = (c.y - finger.y) / dist
        val mx = (c.x + finger.x) / 2; val my = (c.y + finger.y) / 2
        // The matrix I - 2uuᵀ with translation 2·(m·u)·u maps the edge center onto the finger,
        // e.g. center (0,0) and finger (0,10): u = (0,-1), caux = -5, ty = 10.
        val caux = mx * ux + my * uy
        return Transform(
            1 - 2 * ux * ux, -2 * ux * uy,
            -2 * ux * uy, 1 - 2 * uy * uy,
            2 * caux * ux, 2 * caux * uy,
        )
    }

    /** The midpoint between the edge center and [finger], and the point
     * [amplitude] away from it towards the edge center; null when the two
     * nearly coincide. */
    fun foldLine(finger: Point, amplitude: Double): Pair<Point, Point>? {
        val c = edgeCenter
        val dist = hypot(c.x - finger.x, c.y - finger.y)
        if (dist <= 0.5) return null
        val mx = (c.x + finger.x) / 2; val my = (c.y + finger.y) / 2
        val dx = (c.x - finger.x) / dist; val dy = (c.y - finger.y) / dist
        return Pair(Point(mx, my), Point(mx + dx * amplitude, my + dy * amplitude))
    }

    companion object {
        /** A quick stroke that is mostly vertical. */
        fun isFlick(dx: Double, dy: Double, durationMillis: Long): Boolean =
            durationMillis < 350 && abs(dy) > abs(dx) * 1.2

        /** Only the first flag decides. */
        fun allowsPeel(blocked: Boolean, secondary: Boolean): Boolean = !blocked

        /**
         * Zero counts as negative.
         */
        fun sign(x: Double): Int = if (x > 0) 1 else -1

        fun easeOutCubic(t: Double): Double {
            val x = t.coerceIn(0.0, 1.0)
            return 1 - (1 - x) * (1 - x) * (1 - x)
        }
    }
}
