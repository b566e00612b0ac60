package com.garrelia.core.reader

import kotlin.math.max
import kotlinx.serialization.Serializable

/**
 * The "make reading easier" preset: it swaps in an accessibility font and
 * loosens the layout to match, and restores what was there before when
 * switched off.
 */
object EasierReading {

    /** The accessibility font families the preset offers. */
    val families: List<Family> = listOf(
        Family(
            name = "Atkinson Hyperlegible Next",
            about = "Made by the Braille Institute for readers with low vision: no two letters alike.",
            source = Family.FontSource.GoogleFonts,
        ),
        Family(
            name = "Lexend",
            about = "Made to ease reading: wide letters with room between them.",
            source = Family.FontSource.GoogleFonts,
        ),
        Family(
            name = "Andika",
            about = "Made by SIL for beginning readers: each letter plain and clear.",
            source = Family.FontSource.GoogleFonts,
        ),
        Family(
            name = "OpenDyslexic",
            about = "Made for dyslexia: heavy at their foot, letters keep their way up.",
            source = Family.FontSource.Files(listOf("Regular", "Italic", "Bold", "Bold-Italic").map { style ->
                "https://raw.githubusercontent.com/antijingoist/opendyslexic/main/compiled/OpenDyslexic-$style.otf"
            }),
        ),
    )

    /** One helpful font family and where it comes from. */
    data class Family(
        val name: String,
        val about: String,
        val source: FontSource,
    ) {
        // Sealed, so a `when` over a family's source covers GoogleFonts and Files without an else
        // branch.
        sealed class FontSource {
            /** Fetched by name from Google Fonts. */
            data object GoogleFonts : FontSource()

            /** Downloaded from these font file URLs. */
            data class Files(val urls: List<String>) : FontSource()
        }
    }

    /**
     * What the reader had set before the preset turned it on, restored verbatim
     * when it is turned off.
     */
    @Serializable
    data class Before(
        val customFont: String? = null,
        val letterSpacing: Double = 0.0,
        val wordSpacing: Double = 0.0,
        val lineHeight: Double = 1.5,
        val justified: Boolean = true,
        val paragraphSpacing: Double? = null,
    )

    /** True when [settings] carries a preset whose restore has not run yet. */
    fun hasBefore(settings: ReadingSettings): Boolean = settings.easierBefore != null

    /**
     * Applies [fontFamily] together with loosened layout, stashing the current
     * layout fields so a second family continues from the same baseline rather
     * than from the first family's spacing. A null [fontFamily] keeps the
     * current font.
     */
    fun withFont(settings: ReadingSettings, fontFamily: String?): ReadingSettings {
        // The snapshot is taken only when no stash exists, so switching families keeps the
        // reader's own layout rather than saving the preset's spacing; otherwise restore would
        // land on preset values.
        val before = settings.easierBefore ?: Before(
            customFont = settings.customFont,
            letterSpacing = settings.letterSpacing,
            wordSpacing = settings.wordSpacing,
            lineHeight = settings.lineHeight,
            justified = settings.justified,
            paragraphSpacing = settings.paragraphSpacing,
        )
        // Spacing is fixed, but line height is raised to at least 1.6 and capped at 2.4: 1.5
        // becomes 1.6, 2.0 stays, 3.0 becomes 2.4. Null paragraph spacing counts as 0.0, so it
        // ends at 0.8 or more.
        return settings.copy(
            easierBefore = before,
            customFont = fontFamily ?: settings.customFont,
            letterSpacing = 0.05,
            wordSpacing = 0.2,
            lineHeight = max(settings.lineHeight, 1.6).coerceIn(1.0, 2.4),
            justified = false,
            paragraphSpacing = max(settings.paragraphSpacing ?: 0.0, 0.8),
        )
    }

    /** Undoes the preset: layout back to what was set, no preset state left. */
    fun restoreBefore(settings: ReadingSettings): ReadingSettings {
        // With no stash the preset is off, so settings come back unchanged and a repeated restore
        // does nothing.
        val before = settings.easierBefore ?: return settings
        // Clearing the stash makes hasBefore false, so the next withFont takes a fresh snapshot.
        return settings.copy(
            easierBefore = null,
            customFont = before.customFont,
            letterSpacing = before.letterSpacing,
            wordSpacing = before.wordSpacing,
            lineHeight = before.lineHeight,
            justified = before.justified,

            paragraphSpacing = before.paragraphSpacing,
        )
    }
}
