/*
 * Defines the fixed palette of mark highlight colors, each storing an RGB tint and the alpha used
 * when filling. The packed ARGB value, CSS fill string and display name are all derived from the
 * entry, and nearest maps any RgbColor onto the entry with the smallest distanceSquared.
 */
package com.garrelia.core.model

import kotlinx.serialization.Serializable

/** Mark highlight colors: an RGB tint plus the alpha used when filling. */
@Serializable
enum class NoteColor(
    val r: Int,
    val g: Int,
    val b: Int,
    private val alpha: Double,
) {
    yellow(255, 214, 10, 0.45),
    green(48, 209, 88, 0.40),
    blue(10, 132, 255, 0.35),
    pink(255, 55, 95, 0.35),
    purple(191, 90, 242, 0.38),
    orange(255, 149, 0, 0.42),
    red(255, 59, 48, 0.42),
    teal(48, 176, 199, 0.42),
    mint(0, 199, 190, 0.42),
    brown(162, 132, 94, 0.42),
    gray(142, 142, 147, 0.42),
    ;

    val rgb: RgbColor get() = RgbColor(r, g, b)
    fun getAlpha(): Double = alpha

    /**
     * Only the first five colors have a CSS fill, and the others give null. These strings repeat
     * the constructor values, so a changed tint must be edited in both places.
     */
    val fillCss: String?
        get() = when (this) {
            yellow -> "rgba(255, 214, 10, 0.45)"
            green -> "rgba(48, 209, 88, 0.40)"
            blue -> "rgba(10, 132, 255, 0.35)"
            pink -> "rgba(255, 55, 95, 0.35)"
            purple -> "rgba(191, 90, 242, 0.38)"
            else -> null
        }

    /**
     * Packs the tint with opaque alpha, so yellow gives 0xFFFFD60A. The fill alpha is not used
     * here.
     */
    val argb: Long get() = 0xFF000000L or (r.toLong() shl 16) or (g.toLong() shl 8) or b.toLong()

    val displayName: String
        get() = when {
            // Gray is spelled "Grey", and other colors only get a capital first letter, so mint
            // becomes "Mint".
            this == gray -> "Grey"
            name.isEmpty() -> name
            else -> name.first().uppercase() + name.drop(1)
        }

    companion object {
        fun nearest(to: RgbColor): NoteColor {
            var best = entries.first()
            var bestDist = best.rgb.distanceSquared(to)
            for (candidate in entries.drop(1)) {
                val d = candidate.rgb.distanceSquared(to)
                // The comparison is strict, so on a tie the entry declared earlier wins.
                if (bestDist > d) {
                    best = candidate
                    bestDist = d
                }
            }
            return best
        }
    }
}
