/*
 * Folds the source text once at construction and keeps, for each folded character, the source
 * index of the code point it came from. `find` and `matchAt` fold the query with the same
 * `foldCodePoint` rules and search the folded copy. They then map the hit back to a source
 * TextRange through `offsets`. Hits that would split one code point's expansion are rejected.
 */
package com.garrelia.core.search

import com.garrelia.core.reader.TextRange
import java.text.Normalizer
import java.util.Locale

// Search compares text with diacritics, case and full-width forms folded away,
// while keeping a map from each folded character back to its source offset for
// precise highlighting. Hangul syllables are kept unchanged.
internal class FoldedTextIndex(
    private val source: String,
) {
    private val folded: String
    /**
     * Has the same length as `folded` and never decreases, because the source is walked left to
     * right. This ordering is what lets `findOffsetIndex` use a binary search.
     */
    private val offsets: IntArray

    init {
        val output = StringBuilder(source.length)
        val map = ArrayList<Int>(source.length)
        var index = 0
        while (index < source.length) {
            val codePoint = source.codePointAt(index)
            val normalized = TextFolder.foldCodePoint(codePoint)
            // Every character of one code point's expansion maps to the same source index, which
            // is the high surrogate's index for a pair. A code point that folds to nothing adds no
            // entries.
            for (ignored in normalized.indices) {
                output.append(normalized[ignored])
                map.add(index)
            }
            index += Character.charCount(codePoint)
        }
        folded = output.toString()
        offsets = map.toIntArray()
    }

    fun find(term: String, startOffset: Int = 0): TextRange? {
        val needle = TextFolder.foldString(term)
        if (needle.isEmpty()) return null
        // The source offset becomes the first folded index whose source index is at or after it.
        var folStart = findOffsetIndex(startOffset)
        while (true) {
            val start = folded.indexOf(needle, folStart)
            if (start < 0) return null
            if (isWordBoundary(start, needle.length)) return toRange(start, needle.length)
            // The search advances by one rather than by the needle length, so overlapping
            // occurrences are still tried.
            folStart = start + 1
        }
    }

    fun matchAt(term: String, sourceOffset: Int): TextRange? {
        val needle = TextFolder.foldString(term)
        if (needle.isEmpty()) return null
        val start = findOffsetIndex(sourceOffset)
        // A match is only possible when `sourceOffset` is exactly where a code point that produced
        // folded output begins.
        if (start >= offsets.size || offsets[start] != sourceOffset) return null
        if (!folded.startsWith(needle, start)) return null
        return if (isWordBoundary(start, needle.length)) toRange(start, needle.length) else null
    }

    // A match must not begin or end inside the folded expansion of a single source code point.
    private fun isWordBoundary(start: Int, length: Int): Boolean {
        // This checks only expansion edges, not letters or spaces. For example, if one code point
        // folds to two characters at folded indices 3 and 4, both mapped to source 7, a match
        // starting at index 4 is rejected.
        val beforeInside = start > 0 && offsets[start - 1] == offsets[start]
        val afterInside = start + length < offsets.size &&
            offsets[start + length] == offsets[start + length - 1]
        return !beforeInside && !afterInside
    }

    private fun toRange(start: Int, length: Int): TextRange {
        val sourceStart = offsets[start]
        // The end is the source index of the next folded character. Past the last folded
        // character, the end is the full source length.
        val sourceEnd = if (start + length < offsets.size) {
            offsets[start + length]
        } else {
            source.length
        }
        return TextRange(sourceStart, sourceEnd)
    }

    /**
     * This is a lower-bound search. With offsets [0,0,2,3] and sourceOffset 1 it returns 2, and it
     * returns `offsets.size` when every entry is smaller.
     */
    private fun findOffsetIndex(sourceOffset: Int): Int {
        var low = 0
        var high = offsets.size
        while (low < high) {
            val middle = (low + high) ushr 1
            if (offsets[middle] < sourceOffset) low = middle + 1 else high = middle
        }
        return low
    }

    companion object TextFolder {
        fun foldString(value: String): String {
            val output = StringBuilder(value.length)
            var index = 0
            while (index < value.length) {
                val codePoint = value.codePointAt(index)
                output.append(foldCodePoint(codePoint))
                index += Character.charCount(codePoint)
            }
            return output.toString()
        }

        fun foldCodePoint(codePoint: Int): String {
            // Hangul syllables are returned before NFD so they are never split into jamo.
            if (codePoint in 0xAC00..0xD7A3) return String(Character.toChars(codePoint))
            var value = String(Character.toChars(codePoint))
            // NFKC applies only to the half-width and full-width forms block and the ideographic
            // space, turning them into their ordinary forms.
            if (codePoint in 0xFF00..0xFFEF || codePoint == 0x3000) {
                value = Normalizer.normalize(value, Normalizer.Form.NFKC)
            }
            value = Normalizer.normalize(value, Normalizer.Form.NFD)
                .lowercase(Locale.ROOT)
            // The second NFD decomposes any composed characters that lowercasing produced.
            value = Normalizer.normalize(value, Normalizer.Form.NFD)
            // Non-spacing marks are dropped, so "É" becomes "E" plus an acute mark, then "e" plus
            // the mark, then "e". Strings with no marks are returned as they are.
            return if (value.none { Character.getType(it) == Character.NON_SPACING_MARK.toInt() }) {
                value
            } else {
                buildString {
                    value.forEach { character ->
                        if (Character.getType(character) != Character.NON_SPACING_MARK.toInt()) {
                            append(character)
                        }
                    }
                }
            }
        }
    }
}
