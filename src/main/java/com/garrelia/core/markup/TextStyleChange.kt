/*
 * Describes the edits a style command can make to a WordsStyle, with one case per property plus a
 * reset and a whole-style apply. affectedProperties turns each change into the WordsStyle
 * properties it writes, so callers can see which settings a change touches. The when over the
 * sealed cases must list every case, so adding a case needs a matching branch there.
 */
package com.garrelia.core.markup

import com.garrelia.core.model.FontFace
import com.garrelia.core.model.Scope

sealed interface TextStyleChange {
    data class Font(
        val font: Scope,
        /** When null, only the font is set. */
        val writing: FontFace?,
    ) : TextStyleChange
    data class Size(val percent: Int) : TextStyleChange
    data class Color(val color: String) : TextStyleChange
    data class Highlight(val color: String?) : TextStyleChange
    data class Bold(val on: Boolean) : TextStyleChange
    data class Italic(val on: Boolean) : TextStyleChange
    data class Underline(val on: Boolean) : TextStyleChange
    data class Strikethrough(val on: Boolean) : TextStyleChange
    /**
     * This nested class shadows the Baseline enum, so the enum needs its full name here.
     */
    data class Baseline(val baseline: com.garrelia.core.markup.Baseline) : TextStyleChange
    data object Plain : TextStyleChange
    /** [style] records only what's set. */
    data class Wear(val style: WordsStyle) : TextStyleChange

    /** Which [WordsStyle] properties a style setting writes. */
    fun affectedProperties(): List<WordsStyle.StyleProperty> = when (this) {
        is Font -> if (writing == null)
            // Font(scope, null) yields only [font]; with a face it also yields writing.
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
        // Plain touches every property, while Wear touches only those its style has set, so a
        // style with just bold set yields [bold].
        Plain -> WordsStyle.StyleProperty.entries
        is Wear -> WordsStyle.StyleProperty.entries.filter { style.isSet(it) }
    }
}
