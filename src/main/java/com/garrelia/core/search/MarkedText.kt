package com.garrelia.core.search

import com.garrelia.core.reader.TextRange

/**
 * A text with its mark characters taken out, the text as shown, and the positions
 * the marks held in the marked string.
 *
 * @property marks Positions of the mark characters in the marked string
 */
class MarkedText private constructor(
    val text: String,
    val shown: String,
    private val marks: IntArray,
) {
    companion object {
        /**
         * Takes a plain text, ensuring no marks are created.
         */
        fun plain(s: String): MarkedText = MarkedText(s, s, IntArray(0))

        /**
         * Takes a text and a list of offsets to mark; a text without offsets, or one
         * that already holds a mark character, stays plain.
         */
        fun withMarks(s: String, offsets: List<Int>): MarkedText {
            // A mark character already in s would be read as one more mark, shifting every mapped
            // offset.
            if (offsets.isEmpty() || s.contains('\u001F')) return plain(s)
            return parseMarked(SearchIndex.joinOffsets(s, offsets))
        }

        /**
         * Takes marked text and produces a MarkedText object where text is unmarked,
         * remembering where each mark stood.
         */
        fun parseMarked(marked: String): MarkedText {
            if (!marked.contains('\u001F')) return plain(marked)

            val marks = ArrayList<Int>()
            val text = StringBuilder(marked.length)

            for ((i, c) in marked.withIndex()) {
                // Each mark holds its index in marked, so marks come out ascending, as
                // shownOffset's binary search needs.
                if (c == '\u001F') marks.add(i) else text.append(c)
            }
            val textIndexed = text.toString()
            val shown = SearchIndex.stripMarkers(marked)

            return MarkedText(textIndexed, shown, marks.toIntArray())
        }
    }

    /** Subtracts the number of marks standing before the given offset (binary search). */
    fun shownOffset(marker: Int): Int {
        var low = 0
        var high = marks.size
        while (low < high) {
            // The unsigned shift halves the sum without overflowing Int.
            val mid = (low + high) ushr 1
            if (marks[mid] < marker) low = mid + 1 else high = mid
        }
        // low counts the marks strictly before marker: with marks [1, 3], marker 4 gives 2.
        return marker - low
    }

    /**
     * Maps both ends of a range through [shownOffset].
     */
    fun mapRange(range: TextRange): TextRange {
        val start = shownOffset(range.start)
        val end = shownOffset(range.end)
        // Marks inside the range also drop out of its length.
        return TextRange(start, end)
    }
}
