package com.garrelia.core.reader

import com.garrelia.core.markup.PageRect

/**
 * A line's text together with each character's own rectangle, so a selection can be
 * highlighted precisely rather than as one rectangle over the whole line.
 *
 * [charMarkups] is null when per-character rectangles aren't available; [slice] then falls
 * back to interpolating along the line's own rectangle (across its width, or down its
 * height on a vertical line).
 *
 * @property text the line's text.
 * @property markup the line's rectangle.
 * @property charMarkups each character's rectangle by character offset (null if unavailable).
 */
class StyledText internal constructor(
    val text: String,
    val markup: PageRect,
    private val charMarkups: List<PageRect?>? = null,
) {
    /** True for a line more than 1.5 times as tall as it is wide with more than one
     *  character — vertical text; its [slice] runs top to bottom. */
    val isWideText: Boolean get() = markup.height > markup.width * 1.5 && text.codePointCount(0, text.length) > 1

    /**
     * The rectangle for characters `[start, endExclusive)`: the union of the characters' own
     * rectangles when the line has any of them, else an interpolation along the line's own
     * rectangle (characters treated as evenly spaced). Null for an invalid range.
     */
    fun slice(start: Int, endExclusive: Int): PageRect? {
        // Offsets are UTF-16 units. An empty or reversed range, a negative start or an end past
        // the text gives null.
        if (endExclusive <= start || start < 0 || endExclusive > text.length) return null
        charMarkups?.let { chars ->
            val rects = (start until endExclusive).mapNotNull { chars.getOrNull(it) }
            if (rects.isNotEmpty()) return rects.reduce { accumulator, next -> accumulator.union(next)
 }
        }
        // Fractions come from UTF-16 length. For example, in a 10-unit line, slice(2, 5) spans
        // 0.2..0.5 of the line.
        val size = text.length.toDouble()
        return StyledTextFactory.sliceMarkup(markup, start / size, endExclusive / size, isWideText)
    }

    companion object StyledTextFactory {
        /**
         * Builds a [StyledText] for [text] from its [elements], each a piece of the text with
         * its rectangle.
         *
         * Each element is searched for in [text] after the previous match; its non-whitespace
         * characters get even slices of the element's rectangle. Empty elements and elements
         * not found are skipped.
         */
        fun create(text: String, markup: PageRect, elements: List<Pair<String, PageRect>>): StyledText {
            val slots = arrayOfNulls<PageRect>(text.length)
            // Unlike isWideText, there is no character-count check, so a tall single-character
            // line still slices vertically.
            val wide = markup.height > markup.width * 1.5
            var searchFrom = 0
            for ((elementText, elementMarkup) in elements) {
                if (elementText.isEmpty()) continue
                // Searching after the previous match maps a repeated word to its next occurrence.
                // An unfound element leaves searchFrom unchanged.
                val found = text.indexOf(elementText, searchFrom, ignoreCase = false)
                if (found < 0) continue
                for (offset in elementText.indices) {
                    // Whitespace keeps a null slot, so it never widens a slice's union.
                    if (elementText[offset].isWhitespace()) continue
                    // Each character gets an equal share of the element. For example, offset 1 of
                    // "abc" spans 1/3..2/3.
                    slots[found + offset] = sliceMarkup(
                        elementMarkup,
                        startFraction = offset.toDouble() / elementText.length,
                        endFraction = (offset + 1).toDouble() / elementText.length,
                        wide = wide,
                    )
                }
                searchFrom = found + elementText.length
            }
            return StyledText(text, markup, slots.toList())
        }

        /** A sub-rectangle of [markup] spanning the [startFraction]..[endFraction] of its flow:
         *  along its height when [wide], else along its width. */
        fun sliceMarkup(markup: PageRect, startFraction: Double, endFraction: Double, wide: Boolean): PageRect =
            if (wide)
                PageRect(markup.minX, lerp(markup.minY, markup.maxY, startFraction), markup.maxX, lerp(markup.minY, markup.maxY, endFraction))
            else
                PageRect(lerp(markup.minX, markup.maxX, startFraction), markup.minY, lerp(markup.minX, markup.maxX, endFraction), markup.maxY)

        /**
         * Returns the exact endpoints at 0 and 1, so edge slices meet the line's bounds without
         * rounding drift.
         */
        private fun lerp(start: Double, end: Double, t: Double): Double =
            if (t == 0.0) start else if (t == 1.0) end else start + t * (end - start)
    }
}
