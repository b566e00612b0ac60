/*
 * Provides Unicode-aware text helpers that work on code points or grapheme clusters rather than
 * single chars, so surrogate pairs and combining marks stay intact. Graphemes come from a
 * root-locale character BreakIterator and feed word-token filtering and numeric tokenizing. Case
 * mapping, trimming and word splitting walk the string by code point and use isSpace, which treats
 * Java whitespace, Unicode space separators and U+0085 as space.
 */
package com.garrelia.core.readers

import java.text.BreakIterator
import java.util.Locale

// Helpers de Text
object TextUtils {

    // Splits the text into user-perceived characters (graphemes).
    private fun splitGraphemes(s: String): List<String> {
        if (s.isEmpty()) return emptyList()
        val it = BreakIterator.getCharacterInstance(Locale.ROOT)
        it.setText(s)
        val out = mutableListOf<String>()
        var start = it.first()
        var end = it.next()
        // Each boundary pair [start, end) is one grapheme, so e followed by a combining accent
        // stays one token, while "ab" gives two.
        while (end != BreakIterator.DONE) {
            out.add(s.substring(start, end))
            start = end
            end = it.next()
        }
        return out
    }

    // Decimal digit, letter number or other number.
    private fun isNumberType(cp: Int): Boolean = when (Character.getType(cp)) {
        Character.DECIMAL_DIGIT_NUMBER.toInt(),
        Character.LETTER_NUMBER.toInt(),
        Character.OTHER_NUMBER.toInt() -> true
        else -> false
    }

    // A grapheme that begins with a letter or a number.
    private fun startsWithWordChar(s: String): Boolean {
        // Only the first code point is tested, so a digit followed by a combining mark still
        // counts. The grapheme must be non-empty.
        val cpFirst = s.codePointAt(0)
        return Character.isAlphabetic(cpFirst) || isNumberType(cpFirst)
    }

    // Keeps only the graphemes that begin with a letter or a number.
    fun keepWordTokens(s: String): String {
        val tokens = splitGraphemes(s)
        // e.g. "a, b!" keeps a and b and drops the comma, space and !, giving "ab".
        val kept = tokens.filter { startsWithWordChar(it) }
        return kept.joinToString("")
    }

    // Number graphemes (and "X") with their numeric value, if a single code point has one.
    fun tokenizeWithNumericValues(s: String): List<Pair<String, Int?>> {
        val tokens = splitGraphemes(s)
        val out = mutableListOf<Pair<String, Int?>>()
        for (t in tokens) {
            val cp0 = t.codePointAt(0)
            when {
                // A literal "X" is kept with a null value. Every other grapheme that does not
                // start with a number type is dropped, because the when has no else branch.
                t == "X" -> {
                    // no numeric value for "X"
                    out.add(Pair(t, null))
                }

                isNumberType(cp0) -> {
                    // A grapheme made of several code points gets null even if it starts with a
                    // digit; e.g. "7" gives 7.
                    val n = if (t.codePointCount(0, t.length) == 1) numericValueOf(cp0) else null
                    out.add(Pair(t, n))
                }
            }
        }
        return out
    }

    private fun numericValueOf(cp: Int): Int? {
        val value = Character.getNumericValue(cp)
        // getNumericValue returns -1 when there is no value and -2 for non-integer values, and
        // both map to null.
        return if (value >= 0) value else null
    }

    // Method for root format lowercase and uppercase
    fun toLowerRoot(s: String): String {
        val sb = StringBuilder()
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            // Each code point is lowercased on its own, so context rules do not apply; e.g. a
            // word-final capital sigma becomes σ, not ς.
            sb.append(String(Character.toChars(cp)).lowercase(Locale.ROOT))
            i += Character.charCount(cp)
        }
        return sb.toString()
    }

    fun toUpperRoot(s: String): String {
        val sb = StringBuilder()
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            // Uppercasing can lengthen the text; e.g. ß becomes SS.
            sb.append(String(Character.toChars(cp)).uppercase(Locale.ROOT))
            i += Character.charCount(cp)
        }
        return sb.toString()
    }

    // Methods for space and tokenizes
    fun isSpace(cp: Int): Boolean =
        Character.isWhitespace(cp) || Character.isSpaceChar(cp) || cp == 0x0085

    fun trimSpaces(s: String): String {
        var start = 0
        var end = s.length
        // Both loops step by whole code points, so a surrogate pair is never split. The second
        // loop stops at start, so an all-space string yields an empty string.
        while (start < end) {
            val cp = s.codePointAt(start)
            if (!isSpace(cp)) break
            start += Character.charCount(cp)
        }
        while (end > start) {
            val cp = s.codePointBefore(end)
            if (!isSpace(cp)) break
            end -= Character.charCount(cp)
        }
        return s.substring(start, end)
    }

    fun splitWords(s: String): List<String> {
        val out = mutableListOf<String>()
        val sb = StringBuilder()
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            // Runs of space collapse, because a separator only ends a word that is being built;
            // e.g. "  a  b " gives [a, b], and blank input gives an empty list.
            if (!isSpace(cp)) {
                sb.appendCodePoint(cp)
            } else if (sb.isNotEmpty()) {
                out.add(sb.toString()); sb.setLength(0)
            }
            i += Character.charCount(cp)
        }
        // Flushes the last word when the text does not end in space.
        if (sb.isNotEmpty()) out.add(sb.toString())
        return out
    }
}
