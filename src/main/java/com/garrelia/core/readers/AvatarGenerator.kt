package com.garrelia.core.readers

import kotlin.math.abs

/**
 * Avatar helpers: the icon set, a name-derived hue, size-limited encoding and the
 * support-access check. Pure functions so they're unit-testable off-device.
 */
object AvatarGenerator {
    /** The 24 emoji icons offered for an avatar. */
    val emojis: List<String> = listOf(
        "📚", "📖", "🦉", "🐱", "🐶", "🦊", "🐼", "🐢",
        "🌻", "🌙", "⭐️", "🍀", "☕️", "🎧", "🎨", "🚲",
        "⛰️", "🌊", "🍎", "🧸", "🐧", "🦋", "🌵", "🎻",
    )

    /**
     * 31-multiplier hash over the string's code points, reduced to a 0..1 hue —
     * the same string always gives the same hue.
     */
    fun hueFromString(s: String): Double {
        var h = 0L
        // Long arithmetic wraps silently on long strings but stays deterministic. Empty string
        // leaves h at 0.
        s.codePoints().forEach { h = h * 31 + it }
        // Modulo applies before the division: "a" gives 97 % 360 = 97, so 97 / 360.0 ≈ 0.269.
        return abs(h) % 360 / 360.0
    }

    /** The (size, quality) pairs [encodeWithinLimit] tries, in order. */
    private val sizeQualityPairs: List<Pair<Int, Double>> = listOf(
        96 to 0.7,
        96 to 0.5,
        80 to 0.45,
        64 to 0.4,
        48 to 0.35,
    )

    /**
     * Calls [encode] for each (size, quality) pair in turn and returns the first
     * result no larger than [maxBytes]. Pairs whose encode returns null are skipped.
     * Returns null when no pair fits.
     */
    fun encodeWithinLimit(
        maxBytes: Int = ReadersRules.current.largestIconKB * 1024,
        encode: (size: Int, quality: Double) -> ByteArray?,
    ): ByteArray? {
        // Pairs run from largest and highest quality downward, so the first fit is the best
        // quality allowed.
        for ((size, quality) in sizeQualityPairs) {
            val bytes = encode(size, quality) ?: continue
            // With maxBytes zero or below, only an empty array can pass.
            if (bytes.size <= maxBytes) return bytes
        }
        return null
    }

    /**
     * True when the user is a supporter, has support unlocked, is a superuser, or
     * [supportUnlocked] is set.
     */
    fun hasSupportAccess(user: ReadersUser, supportUnlocked: Boolean): Boolean =
        user.support?.supporter == true ||
            user.support?.unlocked == true ||
            user.superuser == true ||
            supportUnlocked
}
