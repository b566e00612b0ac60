package com.garrelia.desktop

/**
 * Sorted positions, in un-hyphenated text, at which [HtmlHyphenator] inserted a soft hyphen
 * (U+00AD) before the character at that position. Maps indices between the un-hyphenated text
 * and the hyphenated text.
 */
class HyphenCuts(private val cuts: IntArray = IntArray(0)) {
    val isEmpty: Boolean get() = cuts.isEmpty()

    /**
     * An index in the un-hyphenated text to the matching index in the hyphenated text, counting
     * every soft hyphen inserted at or before [i].
     */
    fun expandIndex(i: Int): Int {
        if (cuts.isEmpty()) return i
        var lo = 0
        var hi = cuts.size
        while (lo < hi) {
            // ushr keeps the midpoint correct even if lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            // lo ends as the count of cuts <= i. E.g. cuts [3,7] give expandIndex(3) = 4 and
            // expandIndex(7) = 9.
            if (cuts[mid] <= i) lo = mid + 1 else hi = mid
        }
        return i + lo
    }

    /**
     * Like [expandIndex], for a range *start* at [i]: a soft hyphen inserted exactly at [i] does
     * not shift the start.
     */
    fun expandStart(i: Int): Int = if (cuts.isEmpty() || i <= 0) i else expandIndex(i - 1) + 1

    /**
     * An index in the hyphenated text back to the matching index in the un-hyphenated text.
     * Inverse of [expandIndex] for a position that is not itself on a soft hyphen.
     */
    fun compressIndex(i: Int): Int {
        if (cuts.isEmpty()) return i
        var lo = 0
        var hi = cuts.size
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            // cuts[mid] + mid is where that hyphen sits in the hyphenated text. Cuts [3,7] put
            // hyphens at 3 and 8, so compressIndex(9) = 7.
            if (cuts[mid] + mid < i) lo = mid + 1 else hi = mid
        }
        return i - lo
    }

    companion object {
        val EMPTY = HyphenCuts()
    }
}
