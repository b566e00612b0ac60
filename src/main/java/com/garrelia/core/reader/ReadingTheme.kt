/*
 * Lists the reader themes, each with a display label, and maps each one to a ReaderPalette for
 * light or dark mode. palette passes three per-theme colors (background, ink, accent) to
 * createPalette, which adds two colors and a dark flag that depend only on the mode. Bold and the
 * three custom slots reuse Original's colors, so isBold and customNumber are what tell them apart.
 * The companion's lists fix the order of themes, with the custom slots first.
 */
package com.garrelia.core.reader

import kotlinx.serialization.Serializable

/**
 * The reading themes: built-in color presets plus three custom slots. Each theme has a
 * light and a dark palette.
 */
@Serializable
enum class ReadingTheme(val label: String) {
    original("Original"),
    quiet("Quiet"),
    paper("Paper"),
    bold("Bold"),
    calm("Calm"),
    focus("Focus"),
    green("Green"),
    solarized("Solarized"),
    midnight("Midnight"),
    parchment("Parchment"),
    sepia("Sepia"),
    rose("Rose"),
    custom("Custom 1"),
    custom2("Custom 2"),
    custom3("Custom 3");

    /** The 1-based index of a custom theme, or null for a built-in. */
    val customNumber: Int?
        get() = when (this) { custom -> 1; custom2 -> 2; custom3 -> 3; else -> null }

    /**
     * Derived from customNumber, so a new custom slot only needs a branch there.
     */
    val isCustom: Boolean get() = customNumber != null

    val isBold: Boolean get() = this == bold

    /** The colors for light or [dark] mode. Custom themes use Original's palette. */
    fun palette(dark: Boolean): ReaderPalette = when (this) {
        // Bold gets exactly Original's colors; any difference must come from isBold.
        original, bold -> if (dark) createPalette(0x000000, 0xFFFFFF, 0x98989F, dark = true)
            else createPalette(0xFFFFFF, 0x000000, 0x8E8E93, dark = false)
        // The light branch still passes dark = true, so its palette takes the dark-mode extra
        // colors and flag.
        quiet -> if (dark) createPalette(0x000000, 0x8E8E93, 0x636366, dark = true)
            else createPalette(0x4A4A4D, 0xEBEBF5, 0xAEAEB2, dark = true)
        paper -> if (dark) createPalette(0x1C1C1E, 0xE5E5EA, 0x8E8E93, dark = true)
            else createPalette(0xEDEDED, 0x1C1C1E, 0x6C6C70, dark = false)
        calm -> if (dark) createPalette(0x423C30, 0xF1E3C8, 0xB5A78C, dark = true)
            else createPalette(0xEFE0C8, 0x3B2A1A, 0x8A7A66, dark = false)
        focus -> if (dark) createPalette(0x181716, 0xFFFCF5, 0x8E8A80, dark = true)
            else createPalette(0xFFFCF5, 0x141414, 0x7A766C, dark = false)
        green -> if (dark) createPalette(0x1B2A20, 0xBFD8C2, 0x7F9A84, dark = true)
            else createPalette(0xC7EDCC, 0x1F3324, 0x5E7A64, dark = false)
        solarized -> if (dark) createPalette(0x002B36, 0xA6B3B3, 0x657B83, dark = true)
            else createPalette(0xFDF6E3, 0x4A5F66, 0x93A1A1, dark = false)
        midnight -> if (dark) createPalette(0x0F1B2D, 0xC5D1E0, 0x7887A0, dark = true)
            else createPalette(0xE6ECF4, 0x1E2A3A, 0x6B7A8D, dark = false)
        parchment -> if (dark) createPalette(0x2E271B, 0xD9CBA4, 0x9A8C68, dark = true)
            else createPalette(0xE6D6AC, 0x3A2E1C, 0x7D6D4E, dark = false)
        sepia -> if (dark) createPalette(0x2A2118, 0xE4D5B7, 0x9C8D70, dark = true)
            else createPalette(0xFBF0D9, 0x5F4B32, 0x9A8768, dark = false)
        rose -> if (dark) createPalette(0x2A1E21, 0xE8D2D5, 0x9A8286, dark = true)
            else createPalette(0xFBE9E7, 0x3D2A2C, 0x8C7376, dark = false)
        // Delegating to original means custom themes follow any change to Original's colors.
        custom, custom2, custom3 -> original.palette(dark)
    }

    companion object {
        /**
         * A subset of allThemes in the same relative order, leaving out bold, green, solarized,
         * parchment, sepia and rose.
         */
        val quickThemes = listOf(custom, custom2, custom3, original, quiet, paper, calm, focus, midnight)

        /** Every theme, custom ones first. */
        val allThemes = listOf(
            custom, custom2, custom3, original, quiet, paper, bold, calm,
            focus, green, solarized, midnight, parchment, sepia, rose,
        )

        /**
         * Only dark picks the fourth color (0xFFFFFF at 0.16 versus 0x3C3C43 at 0.18) and the
         * fifth, so every theme shares these per mode.
         */
        private fun ReadingTheme.createPalette(bg: Int, ink: Int, accent: Int, dark: Boolean) = ReaderPalette(
            RGBColor.fromRgb(bg),
            RGBColor.fromRgb(ink),
            RGBColor.fromRgb(accent),
            RGBColor.fromRgb(if (dark) 0xFFFFFF else 0x3C3C43, if (dark) 0.16 else 0.18),
            RGBColor.fromRgb(if (dark) 0xFF9F0A else 0xE6820C),
            dark,
        )
    }
}
