/*
 * Decides whether two book records describe the same work. classify calls isSameWork, which tries
 * a series match, title-token overlap, shared author surnames, shared capitalised description
 * words, and title containment in the other description, in that order, stopping at the first hit.
 * Titles, series and surnames all pass through normalizeTitle first, so width, case and accents do
 * not affect comparisons. When nothing matches, an optional third record is tested against b.
 * Otherwise the dominant letter script of title plus authors chooses between unrelated and
 * unknown.
 */
package com.garrelia.core.reader

import java.text.Normalizer
import java.util.Locale

object TitleMatcher {

    data class About(
        val title: String,
        val authors: List<String>,
        val language: String?,
        val description: String?,
        val series: String? = null,
    )

    enum class Relation { related, unrelated, unknown }

    private val stopWords = setOf(
        // English
        "the", "and", "for", "with", "from", "into", "about", "its",
        "his", "her", "their", "our", "your", "this", "that",
        // French
        "les", "des", "une", "aux", "par", "pour", "dans", "sur", "avec",
        // German
        "der", "die", "das", "und", "ein", "eine", "von", "mit",
        // Spanish / Portuguese
        "los", "las", "del", "una", "con", "por", "para",
        // Italian
        "gli", "per", "nel", "della",
    )

    /**
     * The extra record is consulted only when a and b fail to match, and its result is then final,
     * so the script comparison below is never reached. Records whose dominant scripts are equal
     * come back unrelated; differing scripts give unknown.
     */
    fun classify(a: About, b: About, extra: About? = null): Relation {
        if (isSameWork(a, b)) return Relation.related
        if (extra != null) {
            return if (isSameWork(extra, b)) Relation.related else Relation.unrelated
        }
        if (dominantScript(a) == dominantScript(b)) return Relation.unrelated
        return Relation.unknown
    }

    private fun isSameWork(a: About, b: About): Boolean {
        // 0. Same series (normalized, case-insensitive)
        val seriesA = a.series?.let { normalizeTitle(it) }
        // A null or blank series on a skips this test. A null series on b can never equal a
        // non-empty string.
        if (!seriesA.isNullOrEmpty()) {
            val seriesB = b.series?.let { normalizeTitle(it) }
            if (seriesA == seriesB) return true
        }

        // 1. Title token-overlap, per script class
        val tokensA = tokens(a.title)
        val tokensB = tokens(b.title)

        // Latin-type and CJK tokens are scored separately, so either class alone can prove a
        // match. Example: {harry, potter, stone} vs {harry, potter} share 2, min size 2, ratio
        // 1.0, which counts as a match.
        for (isCjk in listOf(false, true)) {
            val tA = tokensA.filter { it.hasCjk() == isCjk }.toSet()
            val tB = tokensB.filter { it.hasCjk() == isCjk }.toSet()
            val shared = tA.intersect(tB)
            if (shared.isNotEmpty()) {
                val denom = maxOf(1, minOf(tA.size, tB.size))
                val ratio = shared.size.toDouble() / denom.toDouble()
                if (ratio >= 0.5) return true
            }
        }

        // 2. Author surname overlap
        val surA = a.authors.mapNotNull { surnameKey(it) }.toSet()
        val surB = b.authors.mapNotNull { surnameKey(it) }.toSet()
        val sharedSur = surA.intersect(surB)
        if (sharedSur.isNotEmpty()) return true

        // 4a. Segmented-word overlap of descriptions
        val descA = a.description ?: ""
        val descB = b.description ?: ""
        val wA = segmentWords(descA)
        val wB = segmentWords(descB)
        // Two shared segmented words are required, so a single common proper noun is not enough.
        if (wA.intersect(wB).size >= 2) return true

        // 4b/4c. Title token containment in the other book's description.
        if (tokensA.isNotEmpty() && tokens(descB).containsAll(tokensA)) return true
        if (tokensB.isNotEmpty() && tokens(descA).containsAll(tokensB)) return true

        return false
    }

    // --- Normalization ---

    private fun Int.isCjk(): Boolean =
        (this in 0x3040..0x30FF) || // Hiragana + Katakana
        (this in 0x3400..0x4DBF) || // CJK unified ext A
        (this in 0x4E00..0x9FFF) || // CJK unified
        (this in 0xF900..0xFAFF)    // CJK compatibility

    private fun String.hasCjk(): Boolean = this.codePoints().anyMatch { it.isCjk() }

    /**
     * NFKC folds full-width and compatibility forms, root-locale lowercasing avoids
     * locale-specific case rules, then NFKD plus removal of nonspacing marks strips accents, e.g.
     * "Émile" becomes "emile".
     */
    private fun normalizeTitle(s: String): String {
        val nfkc = Normalizer.normalize(s, Normalizer.Form.NFKC)
        val lowered = nfkc.lowercase(Locale.ROOT)
        val nfkd = Normalizer.normalize(lowered, Normalizer.Form.NFKD)
        return nfkd.replace("\\p{Mn}+".toRegex(), "")
    }

    private data class TokenSpan(val text: String, val cjk: Boolean)

    /**
     * Anything that is not a letter or digit ends a span. A change between CJK and other letters
     * also ends one, so "東京abc" yields "東京" (cjk) and "abc".
     */
    private fun tokenize(s: String): List<TokenSpan> {
        val spans = mutableListOf<TokenSpan>()
        val word = StringBuilder()
        var iswordCjk = false

        fun flush() {
            if (word.isNotEmpty()) {
                spans.add(TokenSpan(word.toString(), iswordCjk))
                word.clear()
            }
        }

        s.codePoints().forEach { cp ->
            if (cp.isCjk()) {
                if (!iswordCjk) {
                    flush()
                }
                iswordCjk = true
                word.appendCodePoint(cp)
            } else if (Character.isLetterOrDigit(cp)) {
                if (iswordCjk) {
                    flush()
                }
                iswordCjk = false
                word.appendCodePoint(cp)
            } else {
                flush()
            }
        }
        flush()
        return spans
    }

    /**
     * CJK spans become overlapping two-character pieces, e.g. "東京都" gives "東京" and "京都"; a lone
     * character is kept whole. Other spans shorter than 3 are dropped unless they are two-digit
     * numbers ("42" kept, "ab" dropped), and stop words are removed.
     */
    fun tokens(s: String): Set<String> {
        val result = mutableSetOf<String>()
        for (span in tokenize(normalizeTitle(s))) {
            if (span.cjk) {
                val scalars = span.text.codePoints().toArray()
                val chars = scalars.map { String(Character.toChars(it)) }
                if (chars.size == 1) {
                    result.add(span.text)
                } else {
                    for (i in chars.indices.take(chars.size - 1)) {
                        result.add(chars[i] + chars[i + 1])
                    }
                }
            } else {
                val allDigits = span.text.all { it.isDigit() }
                if (span.text.length < 3 && !(allDigits && span.text.length >= 2)) {
                    continue
                }
                if (span.text !in stopWords) {
                    result.add(span.text)
                }
            }
        }
        return result
    }

    /**
     * "Doe, John" uses the part before the comma and takes its first word; "John Doe" takes the
     * last word. Pieces under 2 characters, such as initials, are ignored. Returns null when
     * nothing usable remains.
     */
    private fun surnameKey(name: String): String? {
        val inverted = name.contains(",")
        val source = if (inverted) name.substringBefore(',') else name
        val parts = source.split(' ', '·', '・', '.').filter { it.length >= 2 }
        val chosen = if (inverted) parts.firstOrNull() else parts.lastOrNull()
        if (chosen == null) return null
        val normalized = normalizeTitle(chosen)
        return if (normalized.length >= 2) normalized else null
    }

    /**
     * Collects likely proper nouns and numbers of 3 or more digits from free text. A capitalised
     * word counts only when it is not sentence-initial, unless it also has an inner capital (e.g.
     * "McDonald"). Results are normalized, so they compare case-insensitively.
     */
    fun segmentWords(s: String): Set<String> {
        val nfkc = Normalizer.normalize(s, Normalizer.Form.NFKC)
        val result = mutableSetOf<String>()
        val word = StringBuilder()
        // True at the start of text and after sentence-ending punctuation, so the first word of
        // each sentence is treated as initial.
        var contextInitial = true

        fun flush() {
            if (word.isEmpty()) return
            val token = word.toString()
            word.clear()
            val letters = token.filter { it.isLetter() }
            val digitCount = token.count { it.isDigit() }
            if (digitCount >= 3 && token.all { it.isDigit() }) {
                result.add(token)
                contextInitial = false
                return
            }
            if (letters.length >= 2 && letters[0].isUpperCase()) {
                if (contextInitial) {
                    val interior = letters.drop(1)
                    if (interior.any { it.isUpperCase() }) {
                        result.add(normalizeTitle(token))
                    }
                } else {
                    result.add(normalizeTitle(token))
                }
            }
            contextInitial = false
        }

        nfkc.codePoints().forEach { cp ->
            val cjk = cp.isCjk()
            if ((Character.isLetter(cp) && !cjk) || Character.isDigit(cp)) {
                word.appendCodePoint(cp)
            } else {
                val hadText = word.isNotEmpty()
                flush()
                when {
                    cjk -> {
                        // A CJK character with no word before it still counts as sentence content,
                        // so a following capitalised word is not treated as sentence-initial.
                        if (!hadText) contextInitial = false
                    }
                    ".!?。！？\n".contains(cp.toChar()) -> contextInitial = true
                    else -> {}
                }
            }
        }
        flush()
        return result
    }

    private fun dominantScript(about: About): String {
        val counts = mutableMapOf<String, Int>()
        // Title and authors are normalized together, so the count reflects letters after accent
        // stripping.
        val text = normalizeTitle(about.title + " " + about.authors.joinToString(" "))

        text.codePoints().forEach { cp ->
            if (!Character.isLetter(cp)) return@forEach
            val key = when {
                (cp in 0x0041..0x024F) || (cp in 0x1E00..0x1EFF) -> "latin"
                (cp in 0x3040..0x30FF) || (cp in 0x3400..0x4DBF) || (cp in 0x4E00..0x9FFF) || (cp in 0xF900..0xFAFF) -> "chineseJapanese"
                (cp in 0x1100..0x11FF) || (cp in 0xAC00..0xD7AF) -> "korean"
                cp in 0x0400..0x04FF -> "cyrillic"
                cp in 0x0370..0x03FF -> "greek"
                cp in 0x0600..0x06FF -> "arabic"
                cp in 0x0590..0x05FF -> "hebrew"
                else -> "other"
            }
            counts[key] = (counts[key] ?: 0) + 1
        }
        // mutableMapOf keeps insertion order and maxByOrNull returns the first maximum, so on a
        // tie the script seen first wins. Text without letters gives "other".
        return counts.maxByOrNull { it.value }?.key ?: "other"
    }
}
