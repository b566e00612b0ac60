package com.garrelia.core.media

import com.garrelia.core.reader.ReaderFontFamily
import kotlin.ranges.ClosedFloatingPointRange
import kotlinx.serialization.Serializable

/**
 * How subtitles look: size, font, colours, outline, shadow, background boxes, glow,
 * letter spacing and vertical placement.
 *
 * Colours are `#RRGGBB` strings.
 */
@Serializable(with = SubtitleStyleSerializer::class)
data class SubtitleStyle(
    /** Overall size multiplier (1.0 = default). */
    val size: Double = 1.0,
    val font: FontSelector = FontSelector.Family(ReaderFontFamily.roboto),
    val bold: Boolean = true,
    val textColor: String = "#FFFFFF",
    /** Opacity of the text colour. */
    val textOpacity: Double = 0.95,
    /** Outline thickness; 0 = no outline. */
    val outline: Double = 0.10,
    val outlineColor: String = "#000000",
    /** Drop shadow for depth. */
    val shadow: Boolean = true,
    /** Opacity of the background boxes; 0 = no background. */
    val box: Double = 0.0,
    val boxColor: String = "#000000",
    val boxShape: BoxShape = BoxShape.lines,
    /** Glow around the glyphs; 0 = off. */
    val glow: Double = 0.0,
    /** Extra letter spacing. */
    val spacing: Double = 0.0,
    val position: VerticalPosition = VerticalPosition.bottom,
    /** Distance from the chosen edge. */
    val offset: Double = 0.06,
) {
    /** Shape of the background boxes. */
    enum class BoxShape { lines, block, band }
    /**
     * kotlinx.serialization encodes these and the BoxShape constants by name, so renaming one
     * stops earlier encoded styles from decoding.
     */
    enum class VerticalPosition { bottom, top }

    /** A named preset look. */
    data class Look(val id: String, val name: String, val style: SubtitleStyle)

    /**
     * [this] with [look]'s appearance but the user's own size, font, position and
     * vertical offset.
     */
    fun withLook(look: Look): SubtitleStyle =
        look.style.copy(size = size, font = font, position = position, offset = offset)

    /**
     * The look [this] currently matches once applied with [withLook], or null when
     * none matches.
     */
    fun findLook(): Look? = looks.firstOrNull { withLook(it) == this }

    /**
     * withLook overwrites size, font, position and offset, so only the other fields tell looks
     * apart. If two looks matched, findLook would return the earlier one.
     */
    companion object {
        /** The built-in preset looks. */
        val looks: List<Look> = listOf(
            Look("clean", "Clean", SubtitleStyle(outline = 0.035, shadow = true)),
            Look("classic", "White, Outlined", SubtitleStyle(outline = 0.11)),
            Look("yellow", "Yellow, Outlined", SubtitleStyle(textColor = "#FFD60A", outline = 0.12, shadow = false)),
            Look("boxed", "On Dark Boxes", SubtitleStyle(bold = false, outline = 0.0, shadow = false, box = 0.82, boxShape = BoxShape.lines)),
            Look("band", "On a Band", SubtitleStyle(outline = 0.0, shadow = false, box = 0.55, boxShape = BoxShape.band)),
            Look("glow", "Glow", SubtitleStyle(outline = 0.0, shadow = false, glow = 0.45)),
            Look("cinema", "Cinema", SubtitleStyle(bold = false, textColor = "#F6EFD8", textOpacity = 0.90, outline = 0.025, outlineColor = "#1A1A1A", shadow = true, spacing = 0.04)),
            Look("heavy", "Heavy Outline", SubtitleStyle(outline = 0.22, shadow = true)),
            Look("paper", "Dark on Light", SubtitleStyle(textColor = "#111111", outline = 0.0, shadow = false, box = 0.85, boxColor = "#F2F2F2", boxShape = BoxShape.block)),
        )

        /** Text colour swatches. */
        val colors: List<String> = listOf(
            "#FFFFFF", "#F4F1E6", "#FFE14D", "#FFD60A",
            "#8EF0FF", "#9CFF9C", "#FFB3D1", "#C8C8C8",
        )

        /**
         * Snap [value] to the nearest multiple of [step] counted from [range]'s own start,
         * rounded to 1e-6 and clamped to [range].
         */
        fun snapToStep(value: Double, step: Double, range: ClosedFloatingPointRange<Double>): Double {
            // Snapping counts from the range start: value 0.063, step 0.01, range -0.02..0.12
            // gives n = round(8.3) = 8 and 0.06. A step of 0 always returns the start.
            val base = range.start
            // Math.round rounds halves upward, so a value exactly between two steps goes to the
            // higher one.
            val n = Math.round((value - base) / step)
            // Rounding to six decimals strips binary noise such as 0.060000000000000005, so equal
            // steps compare equal. The clamp stops a rounded n from stepping past either end.
            return (Math.round((base + n * step) * 1e6) / 1e6).coerceIn(range.start, range.endInclusive)
        }

        /** Range the size stepper moves over (multiplier about 1.0). */
        val sizeRange: ClosedFloatingPointRange<Double> = 0.5..2.2
        /**
         * With this negative start the grid is anchored at -0.02. A step of 0.03 yields -0.02,
         * 0.01, 0.04, not multiples of 0.03.
         */
        val offsetRange: ClosedFloatingPointRange<Double> = -0.02..0.12
        val spacingRange: ClosedFloatingPointRange<Double> = 0.0..0.5
        val outlineRange: ClosedFloatingPointRange<Double> = 0.0..0.30
        val opacityRange: ClosedFloatingPointRange<Double> = 0.0..0.9
        val boxRange: ClosedFloatingPointRange<Double> = 0.0..0.8
        val glowRange: ClosedFloatingPointRange<Double> = 0.0..0.40
    }
}
