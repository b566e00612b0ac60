package com.garrelia.core.markup

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong

object ColorMath {
    /** Converts a `#RRGGBB` or `#RRGGBBAA` hex string to an ARGB32 color. */
    fun parseHexColor(hex: String?): Long? {
        if (hex == null) return null
        var clean = hex.trim()
        if (clean.startsWith("#")) clean = clean.removePrefix("#")
        // Text that is not hex gives null.
        val value = clean.toLongOrNull(16) ?: return null
        return when (clean.length) {
            // Six digits get full alpha, e.g. "#336699" gives 0xFF336699.
            6 -> 0xFF000000L or value
            8 -> {
                val alpha = value and 0xFF
                // RRGGBBAA is moved to AARRGGBB, e.g. "33669980" gives 0x80336699.
                val rgb = value ushr 8
                (alpha shl 24) or rgb
            }
            else -> null
        }
    }

    /**
     * True when a background color (or the color after the last ':' of a pattern)
     * contrasts poorly with the page background and is not strongly saturated.
     */
    fun isLowContrast(background: String, nightMode: Boolean): Boolean {
        // For "pattern:dots:#ffeeaa" only "#ffeeaa" is tested; an unparseable colour never counts
        // as low contrast.
        val key = if (background.startsWith("pattern:")) background.substringAfterLast(":") else background
        val argb = parseHexColor(key) ?: return false
        val r = ((argb shr 16) and 0xFF).toDouble() / 255.0
        val g = ((argb shr 8) and 0xFF).toDouble() / 255.0
        val b = (argb and 0xFF).toDouble() / 255.0
        // Relative luminance from the WCAG formula, 0 for black and 1 for white.
        val bgLum = 0.2126 * linearize(r) + 0.7152 * linearize(g) + 0.0722 * linearize(b)
        // The page is black in night mode and white otherwise.
        val pageLum = if (nightMode) 0.0 else 1.0
        // Contrast ratio from 1 to 21; white on the day page gives 1.0.
        val ratio = (max(bgLum, pageLum) + 0.05) / (min(bgLum, pageLum) + 0.05)
        val saturation = max(r, max(g, b)) - min(r, min(g, b))
        return ratio < 3.0 && saturation < 0.60
    }

    /** Replaces the alpha of an ARGB colour with [opacity] (0–1), keeping the RGB. */
    fun withOpacity(argb: Long, opacity: Double): Long {
        // Opacity is clamped to 0–1, then scaled; 0.5 gives 128.
        val alpha = (opacity.coerceIn(0.0, 1.0) * 255).roundToLong()
        return (alpha shl 24) or (argb and 0x00FFFFFF)
    }

    private fun linearize(c: Double): Double =
        if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
}
