/*
 * Defines the marks a reader can draw over a passage. Each mark has a stored key, a localized
 * label and two grouping flags that separate line-drawn marks from highlighter marks; fromKey maps
 * a stored key back to its mark.
 */
package com.garrelia.core.model

import com.garrelia.core.localization.Localizer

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
     * The stored key is "none", not the entry name, so saved data must hold "none" for this mark.
     */
    noMark("none");

    /**
     * The when has no else branch, so any new entry fails to compile until it is given a label
     * here.
     */
    fun getLabel(): String = when (this) {
        highlight -> Localizer.localize("Highlight")
        marker -> Localizer.localize("Highlighter")
        underline -> Localizer.localize("Underline")
        wavy -> Localizer.localize("Wavy Line")
        strike -> Localizer.localize("Strike Through")
        box -> Localizer.localize("Box")
        doubleUnderline -> Localizer.localize("Double Underline")
        dottedUnderline -> Localizer.localize("Dotted Underline")
        dashedUnderline -> Localizer.localize("Dashed Underline")
        circle -> Localizer.localize("Circle")
        colouredWords -> Localizer.localize("Coloured Words")
        emphasisDots -> Localizer.localize("Emphasis Dots")
        noMark -> Localizer.localize("No Mark")
    }

    /** Styles drawn with a line: the underlines, strike, box and circle. */
    val isUnderlined: Boolean
        get() = when (this) {
            // Every entry not listed here is false, including highlight, marker, emphasisDots,
            // colouredWords and noMark.
            underline, wavy, strike, box, doubleUnderline,
            dottedUnderline, dashedUnderline, circle -> true
            else -> false
        }

    /** The highlighter styles. */
    val isHighlight: Boolean get() = this == highlight || this == marker

    companion object {
        /**
         * This matches the key, not the name, so "none" gives noMark while "noMark" or null gives
         * null.
         */
        fun fromKey(key: String?): MarkStyle? = entries.firstOrNull { it.key == key }
    }
}
