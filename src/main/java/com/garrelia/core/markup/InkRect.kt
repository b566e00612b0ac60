/*
 * Immutable axis-aligned bounds built point by point: boundsOf starts from EMPTY and grows it with
 * expandTo, and union merges two rectangles while skipping empty ones. A rectangle is empty when
 * either minimum exceeds its maximum, so EMPTY's inverted infinite corners give way to the first
 * point under min and max.
 */
package com.garrelia.core.markup

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/** Axis-aligned rectangle. EMPTY is the expand-to-fit identity. */
class InkRect(
    val minX: Double,
    val minY: Double,
    val maxX: Double,
    val maxY: Double,
) {
    val isEmpty: Boolean get() = minX > maxX || minY > maxY
    /**
     * Empty rectangles report zero width and height instead of a negative or infinite span.
     */
    val width: Double get() = if (isEmpty) 0.0 else maxX - minX
    val height: Double get() = if (isEmpty) 0.0 else maxY - minY
    val center: InkVector get() = InkVector((minX + maxX) / 2, (minY + maxY) / 2)
    val diagonal: Double get() = sqrt(width * width + height * height)

    fun expandTo(point: InkVector) =
        InkRect(min(minX, point.x), min(minY, point.y), max(maxX, point.x), max(maxY, point.y))

    fun union(other: InkRect): InkRect {
        if (other.isEmpty) return this
        if (isEmpty) return other
        return InkRect(
            min(minX, other.minX),
            min(minY, other.minY),
            max(maxX, other.maxX),
            max(maxY, other.maxY),
        )
    }

    /**
     * Adds by to the minimums and subtracts it from the maximums, so by = 2 turns 0..10 into 2..8.
     */
    fun inflate(by: Double) = if (isEmpty) this else InkRect(minX + by, minY + by, maxX - by, maxY - by)

    /**
     * Shared edges count, so [0, 5] and [5, 9] intersect; an empty rectangle intersects nothing.
     */
    fun intersects(other: InkRect): Boolean =
        !isEmpty &&
            !other.isEmpty &&
            minX <= other.maxX &&
            other.minX <= maxX &&
            minY <= other.maxY &&
            other.minY <= maxY

    /**
     * For an empty rectangle the ranges run backwards and hold no value, so no point is contained.
     */
    fun containsPoint(point: InkVector): Boolean = point.x in minX..maxX && point.y in minY..maxY

    override fun toString(): String = "InkRect(minX=$minX, minY=$minY, maxX=$maxX, maxY=$maxY)"

    /**
     * compareTo treats NaN as equal to NaN and 0.0 as different from -0.0, which keeps equals
     * consistent with Double.hashCode below.
     */
    override fun equals(other: Any?): Boolean =
        other is InkRect &&
            minX.compareTo(other.minX) == 0 &&
            minY.compareTo(other.minY) == 0 &&
            maxX.compareTo(other.maxX) == 0 &&
            maxY.compareTo(other.maxY) == 0

    override fun hashCode(): Int {
        var r = minX.hashCode()
        r = 31 * r + minY.hashCode()
        r = 31 * r + maxX.hashCode()
        r = 31 * r + maxY.hashCode()
        return r
    }

    companion object {
        val EMPTY = InkRect(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY)

        fun boundsOf(points: List<InkVector>): InkRect {
            var r = EMPTY
            for (p in points) r = r.expandTo(p)
            return r
        }
    }
}
