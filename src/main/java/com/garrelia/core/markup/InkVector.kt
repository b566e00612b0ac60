/*
 * Immutable 2D vector for ink geometry; each operation returns a new InkVector. The operators and
 * dot underpin the distance helpers: distanceToSegment projects onto the segment with dot, and
 * distanceTo is the length of a difference. toJson and fromJson convert to and from a two-number
 * JSON array.
 */
package com.garrelia.core.markup

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.doubleOrNull

/** A 2D vector for ink geometry, with basic vector algebra. */
data class InkVector(val x: Double, val y: Double) {
    operator fun plus(o: InkVector) = InkVector(x + o.x, y + o.y)
    operator fun minus(o: InkVector) = InkVector(x - o.x, y - o.y)
    operator fun times(k: Double) = InkVector(x * k, y * k)
    operator fun div(k: Double) = InkVector(x / k, y / k)

    val length: Double get() = sqrt(x * x + y * y)

    /** Unit vector in the same direction; degenerates to the x axis. */
    fun normalized(): InkVector =
        if (length > 1e-9) this / length else InkVector(1.0, 0.0)

    /**
     * Quarter turn counterclockwise in a y-up frame: (1, 0) becomes (0, 1).
     */
    fun perpendicular() = InkVector(-y, x)
    fun angle(): Double = atan2(y, x)

    infix fun dot(o: InkVector) = x * o.x + y * o.y
    infix fun cross(o: InkVector) = x * o.y - y * o.x

    fun distanceTo(o: InkVector) = (this - o).length

    /**
     * Not clamped: amount 0 gives this, 1 gives target, and other values extrapolate along the
     * line.
     */
    fun moveToward(target: InkVector, amount: Double) = this + (target - this) * amount

    /**
     * E.g. (2, 0) turned by π/2 around (1, 0): offset (1, 0) rotates to (0, 1), giving (1, 1).
     */
    fun rotateAround(angleRad: Double, center: InkVector): InkVector {
        val c = cos(angleRad)
        val s = sin(angleRad)
        val rel = this - center
        return center + InkVector(rel.x * c - rel.y * s, rel.x * s + rel.y * c)
    }

    /** Shortest distance from this point to the segment a–b. */
    fun distanceToSegment(a: InkVector, b: InkVector): Double {
        val ab = b - a
        val lengthSq = ab dot ab
        if (lengthSq <= 1e-12) return distanceTo(a)
        // Clamping keeps the nearest point on the segment: point (2, 1) against (0, 0)–(1, 0)
        // projects to 2, is clamped to 1, and the distance is √2.
        val proj = (((this - a) dot ab) / lengthSq).coerceIn(0.0, 1.0)
        return distanceTo(a + ab * proj)
    }

    fun toJson(): JsonArray = buildJsonArray {
        add(DecimalRounder.roundTo(x, 2))
        add(DecimalRounder.roundTo(y, 2))
    }

    companion object {
        fun zero() = InkVector(0.0, 0.0)
        /**
         * Null unless the element is an array whose first two entries are numeric primitives; any
         * extra entries are ignored.
         */
        fun fromJson(element: JsonElement): InkVector? {
            val arr = element as? JsonArray ?: return null
            val x = (arr.getOrNull(0) as? JsonPrimitive)?.doubleOrNull ?: return null
            val y = (arr.getOrNull(1) as? JsonPrimitive)?.doubleOrNull ?: return null
            return InkVector(x, y)
        }
    }
}
