/*
 * Stores a color as fractional channels, converting from packed RGB or six-digit hex and back to
 * hex or packed ARGB.
 */
package com.garrelia.core.reader

import kotlinx.serialization.Serializable

@Serializable
data class RGBColor(
    val red: Double,
    val green: Double,
    val blue: Double,
    val alpha: Double = 1.0,
) {
    companion object {
        fun fromRgb(rgb: Int, alpha: Double = 1.0): RGBColor {
            // Each byte scales to 0..1, e.g. 0xFF8000 gives red 1.0, green 128/255, blue 0.0.
            val r = ((rgb shr 16) and 0xFF) / 255.0
            val g = ((rgb shr 8) and 0xFF) / 255.0
            val b = (rgb and 0xFF) / 255.0
            return RGBColor(r, g, b, alpha)
        }

        fun fromHex(hexString: String?): RGBColor? {
            var h = hexString?.trim() ?: return null
            if (h.startsWith("#")) h = h.substring(1)
            // Three- and eight-digit forms return null.
            if (h.length != 6) return null
            val value = h.toIntOrNull(16) ?: return null
            return fromRgb(value)
        }
    }

    fun toHex(): String {
        val ri = Math.round(red * 255.0).toInt()
        val gi = Math.round(green * 255.0).toInt()
        val bi = Math.round(blue * 255.0).toInt()
        // Alpha is omitted; channels are rounded, not clamped.
        return "#%02X%02X%02X".format(ri, gi, bi)
    }

    /** Packs the color as an ARGB value. */
    fun toArgb(): Long {
        val a = Math.round(alpha * 255.0)
        val r = Math.round(red * 255.0)
        val g = Math.round(green * 255.0)
        val b = Math.round(blue * 255.0)
        // As a Long, full alpha 0xFF000000 stays positive.
        return (a shl 24) or (r shl 16) or (g shl 8) or b
    }
}
