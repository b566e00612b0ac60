package com.garrelia.core.model

import com.garrelia.core.localization.Localizer

/** Maps colour values to the nearest named colour of a fixed palette. */
object ColourMatcher {
    /**
     * This is a getter, so the list is rebuilt on every access and the names follow the current
     * localization.
     */
    private val colourPalette: List<Pair<String, Color2>> get() = listOf(
        Localizer.localized("black", "colour") to Color2(0x00, 0x00, 0x00),
        Localizer.localized("dark grey", "colour") to Color2(0x48, 0x48, 0x4A),
        Localizer.localized("grey", "colour") to Color2(0x8E, 0x8E, 0x93),
        Localizer.localized("light grey", "colour") to Color2(0xD1, 0xD1, 0xD6),
        Localizer.localized("white", "colour") to Color2(0xFF, 0xFF, 0xFF),
        Localizer.localized("red", "colour") to Color2(0xFF, 0x3B, 0x30),
        Localizer.localized("dark red", "colour") to Color2(0x96, 0x1E, 0x1E),
        Localizer.localized("pink", "colour") to Color2(0xFF, 0x2D, 0x55),
        Localizer.localized("light pink", "colour") to Color2(0xFF, 0xC2, 0xD9),
        Localizer.localized("orange", "colour") to Color2(0xFF, 0x95, 0x00),
        Localizer.localized("light orange", "colour") to Color2(0xFF, 0xD1, 0xA3),
        Localizer.localized("yellow", "colour") to Color2(0xFF, 0xCC, 0x00),
        Localizer.localized("light yellow", "colour") to Color2(0xFF, 0xE6, 0x80),
        Localizer.localized("cream", "colour") to Color2(0xFF, 0xF8, 0xDC),
        Localizer.localized("green", "colour") to Color2(0x34, 0xC7, 0x59),
        Localizer.localized("dark green", "colour") to Color2(0x1E, 0x6E, 0x32),
        Localizer.localized("light green", "colour") to Color2(0xC8, 0xF2, 0xC2),
        Localizer.localized("teal", "colour") to Color2(0x00, 0xC7, 0xBE),
        Localizer.localized("blue", "colour") to Color2(0x00, 0x7A, 0xFF),
        Localizer.localized("dark blue", "colour") to Color2(0x0A, 0x32, 0x8C),
        Localizer.localized("light blue", "colour") to Color2(0xB8, 0xE8, 0xFF),
        Localizer.localized("indigo", "colour") to Color2(0x58, 0x56, 0xD6),
        Localizer.localized("purple", "colour") to Color2(0xAF, 0x52, 0xDE),
        Localizer.localized("lavender", "colour") to Color2(0xE3, 0xD1, 0xFF),
        Localizer.localized("brown", "colour") to Color2(0xA2, 0x84, 0x5E),
        Localizer.localized("dark brown", "colour") to Color2(0x64, 0x46, 0x28),
    )

    /** Best-match colour NAME for a hex colour value (its first seven characters), else the value as-is. */
    fun nearestColourName(colorValue: String): String {
        // Only the first seven characters are parsed. If parsing fails, the input is returned
        // unchanged.
        val c = Color2.parseHex(colorValue.take(7)) ?: return colorValue
        // When two entries are equally close, minByOrNull keeps the first one in the palette.
        return colourPalette.minByOrNull { colourDistance(it.second, c) }?.first ?: colorValue
    }

    /** Best-match colour NAME for a packed ARGB value. */
    fun colourNameOf(argb: Long): String = nearestColourName(Color2.fromArgb(argb).toHex())

    private fun colourDistance(a: Color2, b: Color2): Int {
        val dr = a.red - b.red; val dg = a.green - b.green; val db = a.blue - b.blue
        // A weighted squared distance, with green weighted most. For pure red FF0000, "red" scores
        // 4·59² + 2·48² = 18532 and "dark red" scores 3·105² + 4·30² + 2·30² = 38475, so "red"
        // wins. The largest possible value is 9·255² = 585225, which fits in Int.
        return 3 * dr * dr + 4 * dg * dg + 2 * db * db
    }
}
