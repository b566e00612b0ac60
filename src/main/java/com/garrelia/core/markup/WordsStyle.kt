package com.garrelia.core.markup

import com.garrelia.core.model.RgbColor
import com.garrelia.core.model.FontFace
import com.garrelia.core.model.Scope

/**
 * The resolved style of a run of words.
 *
 * Each property is either set or `null` when this style leaves it unset.
 */
data class WordsStyle(
    val font: Scope? = null,
    val writing: FontFace? = null,
    val sizePercent: Int? = null,
    val color: String? = null,
    val highlight: String? = null,
    val bold: Boolean? = null,
    val italic: Boolean? = null,
    val underline: Boolean? = null,
    val strikethrough: Boolean? = null,
    val baseline: Baseline? = null,
) {
    /**
     * True only when every property is null; data-class equality compares all ten fields.
     */
    val isEmpty: Boolean get() = this == WordsStyle()

    /**
     * diff and overlay walk these entries, so each entry needs a branch in isSet and takeProperty.
     * A property missing here is never compared or overlaid.
     */
    enum class StyleProperty {
        font, writing, size, color, highlight,
        bold, italic, underline, strikethrough, baseline,
    }

    /** Whether [property] is set at all, regardless of its value. */
    fun isSet(property: StyleProperty): Boolean = when (property) {
        StyleProperty.font -> font != null
        StyleProperty.writing -> writing != null
        StyleProperty.size -> sizePercent != null
        StyleProperty.color -> color != null
        StyleProperty.highlight -> highlight != null
        StyleProperty.bold -> bold != null
        StyleProperty.italic -> italic != null
        StyleProperty.underline -> underline != null
        StyleProperty.strikethrough -> strikethrough != null
        StyleProperty.baseline -> baseline != null
    }

    /** This style with [property] taken from [other], even where [other] leaves it unset. */
    fun takeProperty(property: StyleProperty, other: WordsStyle): WordsStyle = when (property) {
        StyleProperty.font -> copy(font = other.font)
        StyleProperty.writing -> copy(writing = other.writing)
        StyleProperty.size -> copy(sizePercent = other.sizePercent)
        StyleProperty.color -> copy(color = other.color)
        StyleProperty.highlight -> copy(highlight = other.highlight)
        StyleProperty.bold -> copy(bold = other.bold)
        StyleProperty.italic -> copy(italic = other.italic)
        StyleProperty.underline -> copy(underline = other.underline)
        StyleProperty.strikethrough -> copy(strikethrough = other.strikethrough)
        StyleProperty.baseline -> copy(baseline = other.baseline)
    }

    /** This style with [property] removed (cleared). */
    fun without(property: StyleProperty): WordsStyle = takeProperty(property, WordsStyle())

    /**
     * The properties on which `this` and [other] agree: each holds the
     * shared value where both styles have equal values, and `null`
     * elsewhere.  An unset property differs from an explicitly set one.
     */
    fun diff(other: WordsStyle): WordsStyle =
        StyleProperty.entries.fold(WordsStyle()) { result, property ->
            when {
                // Both values are equal here, so copying from this is the same as copying from
                // other. A property unset on both sides also counts as the same and stays null.
                sameProperty(property, other) -> result.takeProperty(property, this)
                else -> result
            }
        }

    /**
     * Each side is reduced to an empty style holding just this one property, so the other fields
     * cannot affect the result. bold=true/color=red and bold=true/color=blue agree on bold.
     */
    fun sameProperty(property: StyleProperty, other: WordsStyle): Boolean =
        WordsStyle().takeProperty(property, this) == WordsStyle().takeProperty(property, other)

    /**
     * This style laid on top of [base]: properties this style leaves
     * unset (`null`) keep [base]'s value.
     */
    fun overlay(base: WordsStyle): WordsStyle =
        StyleProperty.entries.fold(base) { result, property ->
            when {
                // Only null counts as unset, so an explicit false still replaces a true in base.
                isSet(property) -> result.takeProperty(property, this)
                else -> result
            }
        }

    /** Applies one markup change into the resolved style. */
    fun applyChange(change: TextStyleChange): WordsStyle = when (change) {
        is TextStyleChange.Font -> copy(font = change.font, writing = change.writing ?: writing)
        is TextStyleChange.Size -> copy(sizePercent = change.percent.coerceIn(-100, 300))
        is TextStyleChange.Color -> copy(color = RgbColor.parseHex(change.color)?.toHex() ?: change.color)
        is TextStyleChange.Highlight ->
            copy(highlight = change.color?.let { RgbColor.parseHex(it)?.toHex() ?: it }.orEmpty())
        is TextStyleChange.Bold -> copy(bold = change.on)
        is TextStyleChange.Italic -> copy(italic = change.on)
        is TextStyleChange.Underline -> copy(underline = change.on)
        is TextStyleChange.Strikethrough -> copy(strikethrough = change.on)
        is TextStyleChange.Baseline -> copy(baseline = change.baseline)
        is TextStyleChange.Wear -> change.style.overlay(base = this)
        // Clears every property, not only the ones earlier changes set.
        TextStyleChange.Plain -> WordsStyle()
    }
}
