package com.garrelia.core.notes

import java.text.BreakIterator

/**
 * The text around a note's highlight, up to 40 UTF-16 units on each side,
 * snapped to character boundaries.
 */
data class QuoteContext(val before: String, val after: String) {
    val isEmpty: Boolean get() = before.isEmpty() && after.isEmpty()
    val length: Int get() = before.length + after.length

    companion object {
        const val WINDOW = 40

        /** Context around [start, end) in [source], snapped to character boundaries. */
        fun around(start: Int, end: Int, source: String): QuoteContext {
            // Snapping to character boundaries keeps the window edges from splitting a surrogate
            // pair or a combined character.
            val breaks = BreakIterator.getCharacterInstance().apply { setText(source) }
            var lo = (start - WINDOW).coerceAtLeast(0)
            // preceding only moves left, so snapping here can make the before context slightly
            // longer than WINDOW.
            if (lo > 0) lo = snapToBoundary(lo, source, breaks)
            var hi = (end + WINDOW).coerceAtMost(source.length)
            // Snapping here moves hi left, so the after context may be shorter than WINDOW, or
            // fall below end.
            if (hi < source.length) hi = snapToBoundary(hi, source, breaks)
            // Requires 0 <= start <= end <= source.length, or substring throws. coerceAtLeast
            // guards against a hi that snapped below end.
            return QuoteContext(source.substring(lo, start), source.substring(end, hi.coerceAtLeast(end)))
        }

        private fun snapToBoundary(index: Int, source: String, breaks: BreakIterator): Int {
            // Index 0 and source.length are always boundaries, so they are returned unchanged.
            if (index <= 0 || index >= source.length) return index
            return if (breaks.isBoundary(index)) index else breaks.preceding(index)
        }
    }

    /**
     * How many trailing units of [before] match the text ending at [start] in
     * [source], plus how many leading units of [after] match the text from [end].
     */
    fun matchLength(start: Int, end: Int, source: String): Int {
        var suffix = 0
        // This walks backwards from start and stops at the first mismatch or at the start of
        // source.
        while (suffix < before.length && start - 1 - suffix >= 0) {
            if (before[before.length - 1 - suffix] != source[start - 1 - suffix]) break
            suffix++
        }
        var prefix = 0
        while (prefix < after.length && end + prefix < source.length) {
            if (after[prefix] != source[end + prefix]) break
            prefix++
        }
        // The score equals length only when both sides still match in full.
        return suffix + prefix
    }
}
