package com.garrelia.core.notes

import com.garrelia.core.RegexFactory
import java.text.BreakIterator

/** Reconciles an edited note quote with its prior form and relocates quotes within a passage. */
object PassageMatcher {
    /** Split a string into its grapheme clusters using BreakIterator's character boundaries. */
    private fun splitGraphemes(s: String): List<String> {
        // Comparing whole graphemes keeps combining marks and surrogate pairs from being split by
        // prefix or suffix matching.
        val iterator = BreakIterator.getCharacterInstance()
        iterator.setText(s)
        val out = mutableListOf<String>()
        var start = iterator.first()
        var end = iterator.next()
        while (end != BreakIterator.DONE) {
            out.add(s.substring(start, end))
            start = end
            end = iterator.next()
        }
        return out
    }

    fun resolveEdit(prior: String, current: String): String {
        val a = splitGraphemes(prior)
        val b = splitGraphemes(current)
        var preserved = 0
        while (preserved < a.size && preserved < b.size && a[preserved] == b[preserved]) preserved++
        var preservedTail = 0
        // The tail is limited to units outside the common prefix, so the two never overlap: "aa"
        // against "aaa" gives prefix 2, tail 0.
        while (preservedTail < a.size - preserved && preservedTail < b.size - preserved
            && a[a.size - 1 - preservedTail] == b[b.size - 1 - preservedTail]
        ) {
            preservedTail++
        }
        // prior "the cat", current "the big cat": prefix 4, tail 3. Neither contains the other at
        // an end, so prior is returned.
        val anchored = preserved != 0 && preservedTail != 0
        if (anchored) {
            // Both ends kept: the prior stands unless one string starts or ends with the other.
            if (!current.startsWith(prior)
                && !current.endsWith(prior)
                && !prior.startsWith(current)
                && !prior.endsWith(current)
            ) {
                return prior
            }
            return current
        }
        // An edit touching either end (no shared prefix or no shared suffix) keeps current.
        return current
    }

    data class Found(val start: Int, val end: Int, val text: String)

    /** Relocate `quote` within its captured passage when it differs from `currentQuote`. Null when
     *  any input is missing, the two are equal, or no match lies near the range. */
    fun findInContext(
        quote: String,
        currentQuote: String?,
        ctx: PassageContext?,
        rangeStart: Int?,
        rangeEnd: Int?,
    ): Found? {
        if (currentQuote == null || quote == currentQuote) return null
        val c = ctx ?: return null
        val s = rangeStart ?: return null
        val e = rangeEnd ?: return null
        return findInPassage(quote, c, s, e)
    }

    /** Regex-escape a literal so it drops into the pattern verbatim. */
    private fun escapeRegex(s: String): String = Regex.escape(s)

    /** Find `quote` in its passage by a whitespace-tolerant match nearest `[from, to)`, within
     *  [maxDistance] chars; ties go to the match starting nearest `from`. */
    fun findInPassage(quote: String, ctx: PassageContext, from: Int, to: Int, maxDistance: Int = 500): Found? {
        // Splits on any whitespace including NEL and line/paragraph separators; empty tokens from
        // leading or trailing whitespace are dropped.
        val tokens = quote.split(Regex("[\\s\\u0085\\u2028\\u2029]+")).filter { it.isNotEmpty() }
        if (tokens.isEmpty()) return null
        var pattern = tokens.joinToString("\\s+") { escapeRegex(it) }
        // quote is non-empty here because tokens is. Whitespace at its ends must also be matched.
        if (quote.first().isWhitespace()) pattern = "\\s+$pattern"
        if (quote.last().isWhitespace()) pattern += "\\s+"
        val re = RegexFactory.toRegex(pattern, true)

        var best: Triple<Int, Int, IntRange>? = null
        var bestScore = Int.MAX_VALUE
        for (m in re.findAll(ctx.text)) {
            val absStart = ctx.start + m.range.first
            val absEnd = absStart + m.value.length
            val score = when {
                // Overlapping or touching the range scores 0, else the gap. from=100, to=120 and a
                // match at 130 scores 10.
                absEnd >= from && absStart <= to -> 0
                absStart > to -> absStart - to
                else -> from - absEnd
            }
            // A distance equal to maxDistance is still accepted.
            if (score > maxDistance) continue
            val b = best
            if (b == null || score < bestScore ||
                (score == bestScore && kotlin.math.abs(absStart - from) < kotlin.math.abs(b.first - from))
            ) {
                best = Triple(absStart, absEnd, m.range)
                bestScore = score
            }
        }
        val b = best ?: return null
        // m.range is inclusive; the returned text is the passage's own, whose whitespace may
        // differ from quote.
        val matchedText = ctx.text.substring(b.third.first, b.third.last + 1)
        return Found(b.first, b.second, matchedText)
    }
}
