package com.garrelia.core.markup

import com.garrelia.core.model.FontFamily2
import com.garrelia.core.model.Scope

/**
 * Sealed, so the when in affectedProperties needs no else, and each new case must be added there.
 */
sealed interface TextStyle2 {
    data class Font(
        val font: Scope,
        /** When null, only the font is set. */
        val writing: FontFamily2?,
    ) : TextStyle2
    data class Size(val percent: Int) : TextStyle2
    data class Color(val color: String) : TextStyle2
    data class Highlight(val color: String?) : TextStyle2
    data class Bold(val on: Boolean) : TextStyle2
    data class Italic(val on: Boolean) : TextStyle2
    data class Underline(val on: Boolean) : TextStyle2
    data class Strikethrough(val on: Boolean) : TextStyle2
    /**
     * The full name is needed here because this nested class shadows the Baseline enum.
     */
    data class Baseline(val baseline: com.garrelia.core.markup.Baseline) : TextStyle2
    data object Plain : TextStyle2
    /** [style] records only what's set. */
    data class Wear(val style: WordsStyle) : TextStyle2

    /** Which [WordsStyle] properties a style setting writes. */
    fun affectedProperties(): List<WordsStyle.StyleProperty> = when (this) {
        is Font -> if (writing == null)
            // With no writing, only font is listed, so writing is left as it was.
            listOf(WordsStyle.StyleProperty.font)
        else listOf(WordsStyle.StyleProperty.font, WordsStyle.StyleProperty.writing)
        is Size -> listOf(WordsStyle.StyleProperty.size)
        is Color -> listOf(WordsStyle.StyleProperty.color)
        is Highlight -> listOf(WordsStyle.StyleProperty.highlight)
        is Bold -> listOf(WordsStyle.StyleProperty.bold)
        is Italic -> listOf(WordsStyle.StyleProperty.italic)
        is Underline -> listOf(WordsStyle.StyleProperty.underline)
        is Strikethrough -> listOf(WordsStyle.StyleProperty.strikethrough)
        is Baseline -> listOf(WordsStyle.StyleProperty.baseline)
        // Plain lists every property.
        Plain -> WordsStyle.StyleProperty.entries
        is Wear -> WordsStyle.StyleProperty.entries.filter { style.isSet(it) }
    }
}
