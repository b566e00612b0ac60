/*
 * Turns a colour, given as a hex string or a packed ARGB number, into the name of the closest
 * entry in a fixed palette of localized colour names. nearestColourName parses the hex, scores
 * each palette entry with colourDistance and keeps the lowest score. colourNameOf first converts
 * the ARGB value to hex and then takes the same path. When the value cannot be parsed, the input
 * string itself is returned instead of a name.
 */
package com.garrelia.core.model

import com.garrelia.core.localization.Localizer

/** Maps colour values to the nearest named colour of a fixed palette. */
object ColourMatcher {
    /**
     * A getter rather than a stored list, so the whole palette is rebuilt and every name localized
     * again on each lookup.
     */
    private val colourPalette: List<Pair<String, RgbColor>> get() = listOf(
        Localizer.localize("black", "colour") to RgbColor(0x00, 0x00, 0x00),
        Localizer.localize("dark grey", "colour") to RgbColor(0x48, 0x48, 0x4A),
        Localizer.localize("grey", "colour") to RgbColor(0x8E, 0x8E, 0x93),
        Localizer.localize("light grey", "colour") to RgbColor(0xD1, 0xD1, 0xD6),
        Localizer.localize("white", "colour") to RgbColor(0xFF, 0xFF, 0xFF),
        Localizer.localize("red", "colour") to RgbColor(0xFF, 0x3B, 0x30),
        Localizer.localize("dark red", "colour") to RgbColor(0x96, 0x1E, 0x1E),
        Localizer.localize("pink", "colour") to RgbColor(0xFF, 0x2D, 0x55),
        Localizer.localize("light pink", "colour") to RgbColor(0xFF, 0xC2, 0xD9),
        Localizer.localize("orange", "colour") to RgbColor(0xFF, 0x95, 0x00),
        Localizer.localize("light orange", "colour") to RgbColor(0xFF, 0xD1, 0xA3),
        Localizer.localize("yellow", "colour") to RgbColor(0xFF, 0xCC, 0x00),
        Localizer.localize("light yellow", "colour") to RgbColor(0xFF, 0xE6, 0x80),
        Localizer.localize("cream", "colour") to RgbColor(0xFF, 0xF8, 0xDC),
        Localizer.localize("green", "colour") to RgbColor(0x34, 0xC7, 0x59),
        Localizer.localize("dark green", "colour") to RgbColor(0x1E, 0x6E, 0x32),
        Localizer.localize("light green", "colour") to RgbColor(0xC8, 0xF2, 0xC2),
        Localizer.localize("teal", "colour") to RgbColor(0x00, 0xC7, 0xBE),
        Localizer.localize("blue", "colour") to RgbColor(0x00, 0x7A, 0xFF),
        Localizer.localize("dark blue", "colour") to RgbColor(0x0A, 0x32, 0x8C),
        Localizer.localize("light blue", "colour") to RgbColor(0xB8, 0xE8, 0xFF),
        Localizer.localize("indigo", "colour") to RgbColor(0x58, 0x56, 0xD6),
        Localizer.localize("purple", "colour") to RgbColor(0xAF, 0x52, 0xDE),
        Localizer.localize("lavender", "colour") to RgbColor(0xE3, 0xD1, 0xFF),
        Localizer.localize("brown", "colour") to RgbColor(0xA2, 0x84, 0x5E),
        Localizer.localize("dark brown", "colour") to RgbColor(0x64, 0x46, 0x28),
    )

    /** Best-match colour NAME for a hex colour value (its first seven characters), else the value as-is. */
    fun nearestColourName(colorValue: String): String {
        val c = RgbColor.parseHex(colorValue.take(7)) ?: return colorValue
        // minByOrNull keeps the first entry with the lowest score, so on equal distances the
        // earlier palette entry wins.
        return colourPalette.minByOrNull { colourDistance(it.second, c) }?.first ?: colorValue
    }

    /** Best-match colour NAME for a packed ARGB value. */
    fun colourNameOf(argb: Long): String = nearestColourName(RgbColor.fromArgb(argb).toHex())

    private fun colourDistance(a: RgbColor, b: RgbColor): Int {
        val dr = a.red - b.red; val dg = a.green - b.green; val db = a.blue - b.blue
        // Weighted squared distance, with green counting most and blue least; for example black
        // against dark grey gives 3·72² + 4·72² + 2·74² = 47240, and even the largest possible
        // gap, 9·255², fits an Int.
        return 3 * dr * dr + 4 * dg * dg + 2 * db * db
    }
}
