package com.garrelia.core.model

/**
 * An RGB color.
 *
 * Channels are clamped to 0...255.
 */
class RgbColor(
    red: Int,
    green: Int,
    blue: Int,
) {
    val red: Int = red.coerceIn(0, 255)
    val green: Int = green.coerceIn(0, 255)
    val blue: Int = blue.coerceIn(0, 255)

    /** `#RRGGBB`. */
    fun toHex(): String = "#%02X%02X%02X".format(red, green, blue)

    /** Packed `0xAARRGGBB`. */
    val argb: Long get() = (0xFF000000L) or (red.toLong() shl 16) or (green.toLong() shl 8) or blue.toLong()

    /**
     * A CSS color string at the given opacity.
     * At full opacity returns a plain `rgb(...)`, at lower opacity an `rgba(r,g,b,a)`.
     */
    fun toCss(opacity: Double): String {
        // Opacity above 1.0 also yields plain rgb.
        if (opacity >= 1.0) return "rgb($red, $green, $blue)"
        return "rgba($red, $green, $blue, ${formatDouble(opacity)})"
    }

    /** Mixes with another color; 0.0 returns self, 1.0 returns [other]. */
    fun mix(other: RgbColor, amount: Double): RgbColor {
        // Amounts outside 0..1 extrapolate, and the constructor then clamps each channel to
        // 0..255.
        fun lerp(a: Int, b: Int) = (a * (1 - amount) + b * amount).roundHalfUp().toInt()
        return RgbColor(lerp(red, other.red), lerp(green, other.green), lerp(blue, other.blue))
    }

    /** Shades toward black by [amount]. */
    fun shade(amount: Double): RgbColor = mix(RgbColor(0, 0, 0), amount)

    /** Squared distance in RGB space. */
    fun distanceSquared(other: RgbColor): Int {
        val dr = red - other.red
        val dg = green - other.green
        val db = blue - other.blue
        // The result is at most 3 × 255² = 195075, so Int cannot overflow.
        return dr * dr + dg * dg + db * db
    }

    override fun equals(other: Any?): Boolean =
        other is RgbColor && other.red == red && other.green == green && other.blue == blue

    /**
     * Channels are clamped to 0..255, so this 24-bit packing is unique per color and consistent
     * with equals.
     */
    override fun hashCode(): Int = (red shl 16) or (green shl 8) or blue

    override fun toString(): String = toHex()

    companion object {
        /** White, the colour a tint is mixed toward to lighten it. */
        val DEFAULT: RgbColor = RgbColor(0xFF, 0xFF, 0xFF)

        /** Parses `#RRGGBB` or `RRGGBB`. Returns null if not a valid 6-char hex. */
        fun parseHex(value: String): RgbColor? {
            var s = value.trim(' ', '\t')
            if (s.startsWith("#")) s = s.substring(1)
            if (s.length != 6) return null
            // Rejects signs that toInt(16) would otherwise accept. For example, "-00001" is six
            // characters but parses to -1.
            if (!s.all { ch -> ch.isDigit() || ch.lowercaseChar() in 'a'..'f' }) return null
            val n = s.toInt(16)
            // For example, "#1A2B3C" gives red 26, green 43 and blue 60.
            return RgbColor((n shr 16) and 0xFF, (n shr 8) and 0xFF, n and 0xFF)
        }

        /** Packed `0xAARRGGBB`, reading the RGB channels (alpha ignored). */
        fun fromArgb(value: Long): RgbColor = RgbColor(
            ((value shr 16) and 0xFF).toInt(),
            ((value shr 8) and 0xFF).toInt(),
            (value and 0xFF).toInt(),
        )
    }
}
