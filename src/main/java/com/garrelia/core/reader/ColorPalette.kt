/*
 * Holds a fixed list of "#RRGGBB" color strings and converts between such hex text and HSV triples
 * of hue in degrees, saturation and value in 0..1. normalizeHex checks and canonicalises input,
 * hexToHsv relies on it and falls back to white, and hsvToHex rebuilds each channel through
 * toColorChannel.
 */
package com.garrelia.core.reader

import kotlin.math.abs
import kotlin.math.roundToInt

object ColorPalette {
    val palette: List<String> = listOf(
        "#FFFFFF", "#FFFCF5", "#FBF0D9", "#F4ECDF", "#EFE0C8",
        "#E6D6AC", "#FBE9E7", "#EEE8F6", "#E6ECF4", "#DDE3E8",
        "#C7EDCC", "#EDEDED", "#FDF6E3",
        "#4A4A4D", "#423C30", "#2A2118", "#1B2A20", "#0F1B2D",
        "#1C1C1E", "#000000", "#141414", "#3B2A1A", "#5F4B32",
        "#1F3324", "#1E2A3A", "#2B2238", "#3D2A2C",
        "#EBEBF5", "#F1E3C8", "#C5D1E0"
    )

    /**
     * Trims, drops one leading '#' and needs exactly six hex digits, so " ab12cd" gives "#AB12CD";
     * anything else gives null.
     */
    fun normalizeHex(s: String): String? {
        val trimmed = s.trim()
        val clean = trimmed.removePrefix("#")
        if (clean.length != 6) return null
        if (!clean.all { it.lowercaseChar() in "0123456789abcdef" }) return null
        return "#" + clean.uppercase()
    }

    fun hsvToHex(hueDegrees: Double, saturation: Double, value: Double): String {
        // Wraps any hue into [0, 360), e.g. -30 becomes 330.
        val h = ((hueDegrees % 360) + 360) % 360
        val c = value * saturation
        val x = c * (1 - abs((h / 60) % 2 - 1))
        val m = value - c
        // The 60-degree sector picks the channels that get c and x; 330 gives sector 5, the else
        // branch.
        val (r, g, b) = when ((h / 60).toInt()) {
            0 -> Triple(c, x, 0.0)
            1 -> Triple(x, c, 0.0)
            2 -> Triple(0.0, c, x)
            3 -> Triple(0.0, x, c)
            4 -> Triple(x, 0.0, c)
            else -> Triple(c, 0.0, x)
        }
        val red = toColorChannel(m, r)
        val green = toColorChannel(m, g)
        val blue = toColorChannel(m, b)
        return "#%02X%02X%02X".format(red, green, blue)
    }

    fun hexToHsv(hex: String): Triple<Double, Double, Double> {
        // Invalid input is read as white, giving (0, 0, 1).
        val clean = (normalizeHex(hex)?.removePrefix("#"))?.toInt(16) ?: 0xFFFFFF
        val r = ((clean shr 16) and 0xFF) / 255.0
        val g = ((clean shr 8) and 0xFF) / 255.0
        val b = (clean and 0xFF) / 255.0
        val mx = maxOf(r, g, b)
        val mn = minOf(r, g, b)
        val d = mx - mn
        var h = when {
            d == 0.0 -> 0.0
            mx == r -> 60 * (((g - b) / d) % 6)
            mx == g -> 60 * ((b - r) / d + 2)
            else -> 60 * ((r - g) / d + 4)
        }
        // For #FF00FF the red branch yields 60 * (-1 % 6) = -60, shifted to 300.
        if (h < 0) h += 360
        val s = if (mx == 0.0) 0.0 else d / mx
        return Triple(h, s, mx)
    }

    /**
     * Adds the offset back, scales to 0..255, then rounds and clamps.
     */
    private fun toColorChannel(offset: Double, color: Double): Int =
        ((color + offset) * 255).roundToInt().coerceIn(0, 255)
}
