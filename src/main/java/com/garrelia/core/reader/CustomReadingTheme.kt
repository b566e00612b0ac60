/*
 * Describes a serializable reader theme by its hex background and optional text colors, and
 * derives the full reader palette from them. The palette getter parses both colors. It falls back
 * to a default background, and to light or dark text chosen by the background's luminance. It then
 * blends a secondary text color and picks surface and accent by that same darkness.
 * adjustForContrast reuses the darkness test to turn a light theme into a dark one.
 */
package com.garrelia.core.reader

import kotlinx.serialization.Serializable

@Serializable
data class CustomReadingTheme(
    val background: String = "#F4ECDF",
    val text: String? = null,
    val hasPicture: Boolean = false,
    val pictureOpacity: Double = 0.35,
    val name: String? = null,
    val sound: ThemeSound? = null
) {
    companion object {
        val primary: CustomReadingTheme = CustomReadingTheme(
            background = "#EEE8F6",
            text = "#2B2238"
        )

        val secondary: CustomReadingTheme = CustomReadingTheme(
            background = "#DDE3E8",
            text = "#1F2A33"
        )

        /**
         * Trims the name and returns null when nothing remains, so "  Night " becomes "Night" and
         * "   " becomes null; longer names are cut to their first 40 characters.
         */
        fun normalizedName(name: String?): String? {

            val raw = name?.trim() ?: return null
            if (raw.isEmpty()) return null
            return raw.take(40)
        }

        // Relative luminance of an sRGB color
        fun luminance(color: RGBColor): Double {
            val r = linearize(color.red)
            val g = linearize(color.green)
            val b = linearize(color.blue)
            return 0.2126 * r + 0.7152 * g + 0.0722 * b
        }

        /**
         * Converts one gamma-encoded sRGB channel on the 0–1 scale to linear light: the low end
         * uses the linear segment, the rest the 2.4 power curve.
         */
        private fun linearize(value: Double): Double {
            if (value <= 0.03928) {
                return value / 12.92
            }
            return Math.pow((value + 0.055) / 1.055, 2.4)
        }
    }

    val palette: ReaderPalette
        get() {
            val bg = RGBColor.fromHex(background) ?: RGBColor.fromRgb(0xF4ECDF)
            // Backgrounds with relative luminance below 0.25 count as dark; this decides the
            // default text color, the surface and the accent below.
            val isDark = luminance(bg) < 0.25
            val txt = RGBColor.fromHex(text) ?: if (isDark) RGBColor.fromRgb(0xF2F2F7) else RGBColor.fromRgb(0x1C1C1E)

            // Weights text 55% and background 45%, so black text over a white channel gives 0.45,
            // a muted shade for secondary text.
            fun mix(ink: Double, paper: Double): Double {
                return ink * 0.55 + paper * 0.45
            }

            val secondary = RGBColor(
                mix(txt.red, bg.red),
                mix(txt.green, bg.green),
                mix(txt.blue, bg.blue)
            )
            val surface = RGBColor.fromRgb(if (isDark) 0xFFFFFF else 0x3C3C43, if (isDark) 0.16 else 0.18)
            val accent = if (isDark) RGBColor.fromRgb(0xFF9F0A) else RGBColor.fromRgb(0xE6820C)

            return ReaderPalette(bg, txt, secondary, surface, accent, isDark)
        }

    // Derives a dark variant from the background color when the theme is light
    fun adjustForContrast(): CustomReadingTheme {
        // Dark themes are returned unchanged.
        if (palette.isDark) return this
        val bg = RGBColor.fromHex(background) ?: RGBColor.fromRgb(0xF4ECDF)

        fun tint(value: Double): Double = value * 0.16
        fun lighten(value: Double): Double = value * 0.12 + 0.88

        // Both new colors keep the background's hue: channels are scaled to 16% for the new
        // background and pushed into 0.88–1.0 for the text, so a channel of 0.5 becomes 0.08 and
        // 0.94.
        val newBg = RGBColor(tint(bg.red), tint(bg.green), tint(bg.blue))
        val newText = RGBColor(lighten(bg.red), lighten(bg.green), lighten(bg.blue))

        // copy keeps the name, picture and sound settings.
        return copy(
            background = newBg.toHex(),
            text = newText.toHex(),
        )
    }
}
