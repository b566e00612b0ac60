/*
 * Holds a page rectangle by its min and max corners, deriving size, centre, containment, insets,
 * unions and point bounds as new values.
 */
package com.garrelia.core.markup

import kotlin.math.max
import kotlin.math.min

/** Axis-aligned rectangle on a page. */
data class PageRect(val minX: Double, val minY: Double, val maxX: Double, val maxY: Double) {
    val width get() = maxX - minX
    val height get() = maxY - minY
    val left get() = minX
    val top get() = minY
    val centerX get() = (minX + maxX) / 2
    val centerY get() = (minY + maxY) / 2
    /**
     * Edges count as inside.
     */
    fun contains(x: Double, y: Double) = x in minX..maxX && y in minY..maxY
    /**
     * Each side moves in by d, so width shrinks by 2d.
     */
    fun inset(d: Double) = PageRect(minX + d, minY + d, maxX - d, maxY - d)
    fun union(o: PageRect) = PageRect(min(minX, o.minX), min(minY, o.minY), max(maxX, o.maxX), max(maxY, o.maxY))
    companion object {
        // Throws on an empty list.
        fun boundsOf(points: List<Pair<Double, Double>>) = PageRect(
            points.minOf { it.first }, points.minOf { it.second },
            points.maxOf { it.first }, points.maxOf { it.second })
    }
}
