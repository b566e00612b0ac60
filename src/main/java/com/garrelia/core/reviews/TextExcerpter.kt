/*
 * Measures and shortens text by word count: wordRanges scans code points into word spans,
 * countWords counts them, and excerpt cuts trimmed text after the maxWords-th span. That cut ends
 * at the last sentence ender if it keeps two thirds of the text, else loses edge whitespace and
 * punctuation and gains an ellipsis.
 */
package com.garrelia.core.reviews

object TextExcerpter {
    fun countWords(s: String): Int = wordRanges(s).size

    fun excerpt(s: String, maxWords: Int = 100): String {
        val text = s.trim()
        val ranges = wordRanges(text)
        if (ranges.size <= maxWords) return text
        // Cuts just after the last character of the maxWords-th word, so any punctuation following
        // it is dropped.
        val limited = text.substring(0, ranges[maxWords - 1].last + 1)
        // Prefer cutting at a sentence end if it keeps at least two thirds of the text
        val lastBoundary = limited.indexOfLast { it in sentenceEnders }
        // With limited at 90 chars the threshold is 60, so a period at index 70 yields 71 chars
        // and no ellipsis.
        if (lastBoundary >= 0 && lastBoundary >= limited.length * 2 / 3) {
            return limited.substring(0, lastBoundary + 1)
        }
        return limited.trimStart(::isTrimmable).trimEnd(::isTrimmable) + "…"
    }

    private val sentenceEnders = setOf('.', '!', '?', '。', '！', '？', '…')
    private val trimmableClosers = setOf(')', '”', '’', '»', '」')

    /**
     * Closing brackets and quotes survive trimming so a cut right after a word keeps its closer.
     */
    private fun isTrimmable(c: Char): Boolean = (c.isWhitespace() || c.isPunctuation()) && c !in trimmableClosers

    private fun Char.isPunctuation(): Boolean = when (Character.getType(this).toByte()) {
        Character.CONNECTOR_PUNCTUATION,
        Character.DASH_PUNCTUATION,
        Character.START_PUNCTUATION,
        Character.END_PUNCTUATION,
        Character.INITIAL_QUOTE_PUNCTUATION,
        Character.FINAL_QUOTE_PUNCTUATION,
        Character.OTHER_PUNCTUATION,
        -> true
        else -> false
    }

    // CJK ideographs, Hangul syllables and compatibility ideographs count as one word per code point
    fun isCjk(cp: Int): Boolean = cp in 0x2E80..0x9FFF ||
        cp in 0xAC00..0xD7AF ||
        cp in 0xF900..0xFAFF ||
        cp in 0x20000..0x2FFFF

    private fun wordRanges(s: String): List<IntRange> {
        val result = mutableListOf<IntRange>()
        var start = -1
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            val charCount = Character.charCount(cp)
            when {
                // Each CJK code point is its own word and also ends any run in progress.
                isCjk(cp) -> {
                    if (start >= 0) {
                        result.add(start until i)
                        start = -1
                    }
                    result.add(i until i + charCount)
                }
                Character.isLetter(cp) || Character.isDigit(cp) ||
                    Character.getType(cp) == Character.LETTER_NUMBER.toInt() ||
                    Character.getType(cp) == Character.OTHER_NUMBER.toInt() -> {
                    if (start < 0) start = i
                }
                // Only whitespace ends a run; other characters such as hyphens or apostrophes
                // neither start nor end one, so don't counts as one word.
                Character.isWhitespace(cp) || Character.isSpaceChar(cp) -> {
                    if (start >= 0) {
                        result.add(start until i)
                        start = -1
                    }
                }
            }
            i += charCount
        }
        // Closes a word that runs to the end of the string.
        if (start >= 0) result.add(start until s.length)
        return result
    }
}
