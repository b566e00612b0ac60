package com.garrelia.core.model

import com.garrelia.core.i18n.Localizer

/**
 * The marks the reader offers to draw over a passage. The key is the stored
 * form of each.
 */
enum class MarkStyle(val key: String) {
    highlight("highlight"),
    marker("marker"),
    underline("underline"),
    wavy("wavy"),
    box("box"),
    strike("strike"),
    doubleUnderline("doubleUnderline"),
    dottedUnderline("dottedUnderline"),
    dashedUnderline("dashedUnderline"),
    circle("circle"),
    emphasisDots("emphasisDots"),
    colouredWords("colouredWords"),
    /**
     * This key differs from the entry name. fromKey("none") finds noMark, but fromKey("noMark")
     * returns null.
     */
    noMark("none");

    /**
     * The when is exhaustive, so a new entry will not compile until it has a label here.
     */
    fun getLabel(): String = when (this) {
        highlight -> Localizer.translate("Highlight")
        marker -> Localizer.translate("Highlighter")
        underline -> Localizer.translate("Underline")
        wavy -> Localizer.translate("Wavy Line")
        strike -> Localizer.translate("Strike Through")
        box -> Localizer.translate("Box")
        doubleUnderline -> Localizer.translate("Double Underline")
        dottedUnderline -> Localizer.translate("Dotted Underline")
        dashedUnderline -> Localizer.translate("Dashed Underline")
        circle -> Localizer.translate("Circle")
        colouredWords -> Localizer.translate("Coloured Words")
        emphasisDots -> Localizer.translate("Emphasis Dots")
        noMark -> Localizer.translate("No Mark")
    }

    /** Styles drawn with a line: the underlines, strike, box and circle. */
    val isUnderlined: Boolean
        get() = when (this) {
            // emphasisDots, colouredWords and noMark fall in neither this group nor isHighlight.
            underline, wavy, strike, box, doubleUnderline,
            dottedUnderline, dashedUnderline, circle -> true
            else -> false
        }

    /** The highlighter styles. */
    val isHighlight: Boolean get() = this == highlight || this == marker

    companion object {
        /**
         * Lookup is by stored key, not by entry name. A null or unknown key gives null.
         */
        fun fromKey(key: String?): MarkStyle? = entries.firstOrNull { it.key == key }
    }
}
