package com.garrelia.core.reader

import com.garrelia.core.model.NoteColor
import kotlinx.serialization.Serializable

/**
 * How the words being read aloud are marked on the page: a [mark] in a [color]. The two are
 * chosen independently of each other.
 */
@Serializable
data class SpokenLook(
    val mark: Mark = Mark.highlight,
    val color: NoteColor = NoteColor.yellow,
) {
    /** What the words themselves wear: a background, a colour of their own, or neither. */
    enum class Kind { highlight, colouredWords, none }

    /** The lines a mark can draw under or through the words. */
    enum class Line { solid, double, dotted, dashed, wavy }

    /** A line through the words ([over]) or under them, [weight] times the font size thick. */
    data class Decoration(val line: Line, val over: Boolean = false, val weight: Double = 0.08)

    enum class Mark(val displayKey: String, val kind: Kind, val decoration: Decoration?) {
        highlight("Highlight", Kind.highlight, null),
        colouredWords("Coloured Words", Kind.colouredWords, null),
        underline("Underline", Kind.none, Decoration(Line.solid)),
        doubleUnderline("Double Underline", Kind.none, Decoration(Line.double)),
        dottedUnderline("Dotted Underline", Kind.none, Decoration(Line.dotted)),
        dashedUnderline("Dashed Underline", Kind.none, Decoration(Line.dashed)),
        wavyUnderline("Wavy Underline", Kind.none, Decoration(Line.wavy)),
        strikethrough("Strikethrough", Kind.none, Decoration(Line.solid, over = true)),
    }

    val kind: Kind get() = mark.kind

    /** The line to draw, null for marks that style the words themselves. */
    val decoration: Decoration? get() = mark.decoration
}
