package com.garrelia.core.markup

import com.garrelia.core.model.roundHalfUp

/**
 * The Markup ruler: a strip [length] long and [thickness] thick in page
 * points, centred on [centre] and rotated about it by [angle].
 */
data class MarkupRuler(
    val centre: InkVector,
    /** Rotation in radians. */
    val angle: Double = -Math.PI / 12,
    /** Strip length in page points. */
    val length: Double = 1_200.0,
    /** Strip thickness across the measured line in page points. */
    val thickness: Double = 70.0,
) {
    /** The angle in whole degrees, negated and wrapped into 0..<360. */
    val angleDegrees: Int
        get() {
            // Rounded to whole degrees before wrapping. The default of -π/12 gives -15.
            val degrees = roundHalfUp(angle * 180 / Math.PI).toInt()
            // Kotlin's % keeps the sign of the dividend, so the +360 lifts negatives: π/2 gives
            // 90, negated -90, wrapped 270.
            return ((-degrees) % 360 + 360) % 360
        }

    // A point offset by (x, y) from the unrotated centre, rotated about the
    // centre by the current angle — the one rule behind every edge and the
    // corner set.
    private fun pointAt(
        x: Double,
        y: Double,
    ): InkVector = (centre + InkVector(x, y)).rotateAround(angle, centre)

    /** The two endpoints of the top measuring edge. */
    fun topEdge(): Pair<InkVector, InkVector> =
        pointAt(-length / 2, -thickness / 2) to pointAt(length / 2, -thickness / 2)

    /** The two endpoints of the bottom measuring edge. */
    fun bottomEdge(): Pair<InkVector, InkVector> =
        pointAt(-length / 2, thickness / 2) to pointAt(length / 2, thickness / 2)

    /** The four strip corners in boundary order (top edge, then bottom edge right-to-left). */
    fun corners(): List<InkVector> =
        listOf(topEdge().first, topEdge().second, bottomEdge().second, bottomEdge().first)

    /** The ruler with its angle rounded to the nearest eighth of a turn;
     * length and thickness are unchanged. */
    fun snapToAngle(): MarkupRuler {
        // An eighth of a turn is 45°. An angle of 0.5 rad divides to 0.64, rounds to 1 and snaps
        // to π/4.
        val eighth = Math.PI / 4
        return copy(angle = roundHalfUp(angle / eighth) * eighth)
    }

    /** The ruler with its centre shifted by [to]. */
    fun moveTo(to: InkVector): MarkupRuler = copy(centre = centre + to)

    /** `true` when [point] lies inside the polygon of the strip's corners. */
    fun contains(point: InkVector): Boolean = Renderer.pointInPolygon(corners(), point)

    /** The nearer measuring edge once [point] is within [maxDistance] of it,
     * else null. On a tie the bottom edge is taken. */
    fun nearestEdgeWithin(
        point: InkVector,
        maxDistance: Double,
    ): Pair<InkVector, InkVector>? {
        // Only the nearer edge is tested against maxDistance. The farther edge is never returned,
        // even when it is also within range.
        val nearer = if (distanceTo(point, topEdge()) < distanceTo(point, bottomEdge())) topEdge() else bottomEdge()
        return if (distanceTo(point, nearer) <= maxDistance) nearer else null
    }

    /** The two handle points on the top edge, each 45% of the length out from
     * the centre. */
    fun handleEdges(): Pair<InkVector, InkVector> =
        Pair(
            pointAt(-length * 0.45, -thickness / 2),
            pointAt(length * 0.45, -thickness / 2),
        )

    // Distance from `point` to the segment between the pair's two ends.
    private fun distanceTo(
        point: InkVector,
        segment: Pair<InkVector, InkVector>,
    ): Double {
        return point.distanceToSegment(segment.first, segment.second)
    }
}
