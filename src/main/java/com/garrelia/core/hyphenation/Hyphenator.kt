package com.garrelia.core.hyphenation

import com.garrelia.core.reader.LanguageCodes
import java.util.Locale

/**
 * Word-level hyphenation over one or more [HyphenationTable]s: finds break positions in
 * text and inserts U+00AD soft hyphens there.
 */
class Hyphenator(tables: List<HyphenationTable>) {

    private val tables: List<HyphenationTable> = tables

    /**
     * With a single table every word uses it. With several, the first table whose pattern
     * alphabet contains the word's first character is used.
     */
    private fun selectTable(word: String): HyphenationTable? {
        // With one table, every word uses it, even when its first character is outside that
        // table's pattern alphabet.
        if (tables.size == 1) return tables[0]
        // Null when no table's alphabet has the first character, and breakPoints then yields no
        // breaks.
        return tables.firstOrNull { it.canStartWord(word) }
    }

    /**
     * Char offsets within [word] where a soft hyphen may be inserted, boundaries clamped
     * to the table's own `leftmin`/`rightmin`.
     */
    fun breakPoints(word: String): IntArray =
        selectTable(word)?.breakPositions(word) ?: IntArray(0)

    /**
     * Break positions across a whole block of text. Words are runs of letters, marks and
     * zero-width (non-)joiners. A word is skipped when it touches a soft hyphen, lies in a
     * URL- or e-mail-like whitespace-delimited span, or is shorter than five chars.
     */
    fun findBreaks(normalized: CharSequence): IntArray {
        val breaks = ArrayList<Int>()
        val n = normalized.length
        var i = 0
        // Starting at -1 makes the first word always compute its span.
        var skipRangeUntil = -1
        var skipCurrentSpan = false
        while (i < n) {
            if (!isWordChar(normalized[i])) { i++; continue }
            val start = i
            while (i < n && isWordChar(normalized[i])) i++
            // Recompute the enclosing whitespace-delimited span only once the previous one is passed.
            if (start >= skipRangeUntil) {
                var spanStart = start
                while (spanStart > 0 && !Character.isWhitespace(normalized[spanStart - 1])) spanStart--
                var spanEnd = i
                while (spanEnd < n && !Character.isWhitespace(normalized[spanEnd])) spanEnd++
                skipRangeUntil = spanEnd
                skipCurrentSpan = isUrlOrEmail(normalized, spanStart, spanEnd)
            }
            // A soft hyphen next to the word means it is already hyphenated, so it is left
            // unchanged.
            val skip = (start > 0 && normalized[start - 1] == '\u00AD') ||
                (i < n && normalized[i] == '\u00AD') ||
                skipCurrentSpan ||
                (i - start) < 5
            if (!skip) {
                // Positions are relative to the word, and adding start turns them into text
                // offsets. Words are scanned left to right and each word's positions ascend, so
                // the result is sorted as insertHyphens expects.
                for (pos in breakPoints(normalized.subSequence(start, i).toString())) {
                    breaks.add(start + pos)
                }
            }
        }
        return breaks.toIntArray()
    }

    /** True when the span, after stripping its leading non-letter-or-digit prefix, contains
     *  `://` or `_`, starts with `www.`, or has an `@` followed later by a dot. */
    private fun isUrlOrEmail(s: CharSequence, spanStart: Int, spanEnd: Int): Boolean {
        var start = spanStart
        while (start < spanEnd && !s[start].isLetterOrDigit()) start++
        val stripped = s.subSequence(start, spanEnd).toString()
        if (stripped.contains("://") || stripped.contains('_') ||
            stripped.startsWith("www.", ignoreCase = true)
        ) return true
        val atIndex = stripped.indexOf('@')
        return atIndex > 0 && stripped.indexOf('.', atIndex + 2) > atIndex
    }

    /** Hyphenates every eligible word in [text]; ineligible words pass through verbatim. */
    fun hyphenate(text: String): String {
        val breaks = findBreaks(text)
        // With no breaks the same String instance is returned unchanged.
        if (breaks.isEmpty()) return text
        return HyphenationTable.insertHyphens(text, breaks, "\u00AD")
    }

    companion object {

        /** Per-dictionary minimum number of chars kept before (left) and after (right) a break. */
        val languageMinimums: Map<String, Pair<Int, Int>> = mapOf(
            "af" to (1 to 2),
            "as" to (1 to 1),
            "be" to (2 to 2),
            "bg" to (2 to 2),
            "bn" to (1 to 1),
            "ca" to (2 to 2),
            "cy" to (2 to 3),
            "da" to (2 to 2),
            "de-1996" to (2 to 2),
            "el-monoton" to (1 to 1),
            "en-gb" to (2 to 3),
            "en-us" to (2 to 3),
            "eo" to (2 to 2),
            "es" to (2 to 2),
            "et" to (2 to 3),
            "eu" to (2 to 2),
            "fi" to (2 to 2),
            "fr" to (2 to 2),
            "fur" to (2 to 2),
            "ga" to (2 to 3),
            "gl" to (2 to 2),
            "gu" to (1 to 1),
            "hi" to (1 to 1),
            "hr" to (2 to 2),
            "hsb" to (2 to 2),
            "hu" to (2 to 2),
            "ia" to (2 to 2),
            "is" to (2 to 2),
            "it" to (2 to 2),
            "ka" to (1 to 2),
            "kk" to (2 to 2),
            "kmr" to (2 to 2),
            "kn" to (1 to 1),
            "la" to (2 to 2),
            "lt" to (2 to 2),
            "ml" to (1 to 1),
            "mn-cyrl" to (2 to 2),
            "mr" to (1 to 1),
            "nb" to (2 to 2),
            "nl" to (2 to 2),
            "nn" to (2 to 2),
            "oc" to (2 to 2),
            "or" to (1 to 1),
            "pa" to (1 to 1),
            "pl" to (2 to 2),
            "pms" to (2 to 2),
            "pt" to (2 to 3),
            "rm" to (2 to 2),
            "ru" to (2 to 2),
            "sh-cyrl" to (1 to 2),
            "sh-latn" to (2 to 2),
            "sk" to (2 to 3),
            "sl" to (2 to 2),
            "sq" to (2 to 2),
            "sv" to (2 to 2),
            "ta" to (1 to 1),
            "te" to (1 to 1),
            "tk" to (2 to 2),
            "tr" to (2 to 2),
            "uk" to (2 to 2),
        )

        /** Region subtags for which English resolves to `en-gb`; any other English tag uses `en-us`. */
        private val englishRegions: Set<String> = setOf(
            "gb", "uk", "au", "nz", "ie", "za", "in", "sg", "hk", "my",
            "mt", "ng", "ke", "pk", "jm",
            "001", "150",
        )

        /**
         * Resolves a raw language tag to the ordered list of table names to chain, keeping
         * only names that have an entry in [languageMinimums]. Boundary normalization is
         * delegated to [LanguageCodes]. Empty when nothing matches.
         */
        fun resolveLanguages(raw: String?): List<String> {
            val tag = LanguageCodes.normalizeTag(raw) ?: return emptyList()
            // Locale.ROOT keeps lowercasing independent of the device locale. Both '-' and '_'
            // separate subtags, and empty pieces from doubled separators are dropped.
            val parts = tag.lowercase(Locale.ROOT).split('-', '_').filter { it.isNotEmpty() }
            val primary = parts.firstOrNull() ?: return emptyList()
            val subtags = parts.drop(1)
            // Without a script subtag, Serbo-Croatian chains Latin then Cyrillic, so each word
            // picks the table whose alphabet holds its first letter. Unknown primaries map to
            // themselves.
            val candidates = when (primary) {
                "bs", "sh", "sr" -> when {
                    // A tag naming both scripts resolves to Cyrillic.
                    subtags.contains("cyrl") -> listOf("sh-cyrl")
                    subtags.contains("latn") -> listOf("sh-latn")
                    else -> listOf("sh-latn", "sh-cyrl")
                }
                "de" -> listOf("de-1996")
                "el" -> listOf("el-monoton")
                "en" -> listOf(if (subtags.any { englishRegions.contains(it) }) "en-gb" else "en-us")
                "ku" -> listOf("kmr")
                "mn" -> listOf("mn-cyrl")
                "nb" -> listOf("nb")
                "no" -> listOf("nb")
                "gsw" -> listOf("de-1996")
                else -> listOf(primary)
            }
            // Languages without a minimums entry, such as "ja", resolve to an empty list.
            return candidates.filter { languageMinimums.containsKey(it) }
        }

        /**
         * Builds the table named [name] from `hyph-<name>.pat.txt` (required) and
         * `hyph-<name>.hyp.txt` (optional), whose contents are fetched through [read].
         */
        fun loadTable(name: String, read: (String) -> String?): HyphenationTable? {
            // A name absent from languageMinimums yields null even if its files exist.
            val (leftMin, rightMin) = languageMinimums[name] ?: return null
            // Only the pattern file is required; a missing exception file just means no
            // exceptions.
            val patterns = read("hyph-$name.pat.txt") ?: return null
            return HyphenationTable(patterns, read("hyph-$name.hyp.txt"), leftMin, rightMin)
        }

        /**
         * Builds the table chain for [language]; `null` when no dictionary for it could
         * be loaded.
         */
        fun loadHyphenator(language: String?, read: (String) -> String?): Hyphenator? {
            // Dictionaries that fail to load are dropped, and the rest keep their order.
            val chain = resolveLanguages(language).mapNotNull { loadTable(it, read) }
            return if (chain.isEmpty()) null else Hyphenator(chain)
        }

        /** Letters, combining marks and zero-width (non-)joiners count as word characters. */
        fun isWordChar(c: Char): Boolean {
            if (c.isLetter()) return true
            // getType returns an Int while the category constants are Byte, hence the conversion.
            val type = Character.getType(c).toByte()
            // Zero-width joiners stay inside the word so they don't split it in two.
            return type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK ||
                type == Character.ENCLOSING_MARK || c == '\u200C' || c == '\u200D'
        }
    }
}
