package com.garrelia.core.reader

import java.nio.charset.Charset
import java.text.Normalizer
import java.util.Locale

/**
 * Token-overlap relevance between book titles and authors, used to find books related to an open
 * one, plus the traditional → simplified Chinese conversion that tokenizing relies on.
 */
object BookSearchIndex {

    data class Book(val id: String, val title: String, val authors: List<String>)

    /**
     * Ids of the books in [base] related to [content], most similar first, at most [limit].
     * A book qualifies when its title overlaps [content]'s title or one of [titles] by at least
     * 0.6, or by at least 0.34 when an author also matches; an author match adds 0.25 to the score.
     */
    fun findSimilar(content: Book, base: List<Book>, titles: List<String>, limit: Int = 8): List<String> {
        val seeds = buildList {
            add(tokenize(content.title))
            titles.forEach { add(tokenize(it)) }
        }
        return base.mapNotNull { other ->
                if (other.id == content.id) return@mapNotNull null
                val toks = tokenize(other.title)
                // Only the best-matching seed counts.
                val title = seeds.maxOfOrNull { overlap(it, toks) } ?: 0.0
                val authorHit = authorsMatch(content.authors, other.authors)
                // Overlap is relative to the smaller set, so {"dune"} against {"dune","messiah"}
                // scores 1.0.
                if (title >= 0.6 || (authorHit && title >= 0.34)) {
                    // Scores range up to 1.25. Equal scores are ordered by title, ignoring case.
                    Scored(other.id, other.title, title + if (authorHit) 0.25 else 0.0)
                } else null
            }
            .sortedWith(compareByDescending<Scored> { it.score }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.title })
            .take(limit)
            .map { it.id }
    }

    private class Scored(val id: String, val title: String, val score: Double)

    fun tokenize(s: String): Set<String> {
        /**
         * Locale.ROOT keeps lowercasing independent of the device locale.
         */
        var n = normalizeTitle(s).lowercase(Locale.ROOT)
        /**
         * Converting first gives traditional and simplified titles the same bigrams. Non-CJK
         * titles never load the maps.
         */
        if (n.codePoints().anyMatch { isCjk(it) }) n = toSimplified(n)
        val out = LinkedHashSet<String>()
        val alpha = StringBuilder()
        var cjkRun = ArrayList<String>()

        fun flushAlpha() {
            if (alpha.isNotEmpty()) {
                val w = alpha.toString()
                if (w !in STOP_WORDS) out.add(w)
                alpha.setLength(0)
            }
        }

        fun flushCjk() {
            when (cjkRun.size) {
                0 -> {}
                // A lone CJK character stays as a unigram. A run like 红楼梦 gives {"红楼","楼梦"}.
                1 -> out.add(cjkRun[0])
                else -> for (i in 0 until cjkRun.size - 1) out.add(cjkRun[i] + cjkRun[i + 1]) // bigrams: no word breaks
            }
            cjkRun = ArrayList()
        }

        var i = 0
        while (i < n.length) {
            val cp = Character.codePointAt(n, i)
            when {
                isCjk(cp) -> {
                    flushAlpha(); cjkRun.add(String(Character.toChars(cp)))
                }
                Character.isLetterOrDigit(cp) -> {
                    flushCjk(); alpha.appendCodePoint(cp)
                }
                else -> {
                    flushAlpha(); flushCjk()
                }
            }
            i += Character.charCount(cp)
        }
        flushAlpha(); flushCjk()
        return out
    }

    private fun isCjk(cp: Int) = cp in 0x2E80..0x9FFF || cp in 0xAC00..0xD7AF // Han (+ kana/CJK punct) + Hangul

    /**
     * NFKD-decomposes [s], drops the non-spacing marks that follow a Latin, Greek or Cyrillic
     * character and recomposes the rest to NFC.
     */
    fun normalizeTitle(s: String): String {
        val decomposed = Normalizer.normalize(s, Normalizer.Form.NFKD)
        val sb = StringBuilder(decomposed.length)
        var previousScript: Character.UnicodeScript? = null
        var i = 0
        while (i < decomposed.length) {
            val cp = decomposed.codePointAt(i)
            if (Character.getType(cp) == Character.NON_SPACING_MARK.toInt()) {
                // A mark at the start of the string, or after a CJK or other-script character, has
                // no previous script in MARK_SCRIPTS and is kept.
                if (previousScript !in MARK_SCRIPTS) sb.appendCodePoint(cp) // marks on other scripts are kept
            } else {
                previousScript = Character.UnicodeScript.of(cp)
                sb.appendCodePoint(cp)
            }
            i += Character.charCount(cp)
        }
        return Normalizer.normalize(sb, Normalizer.Form.NFC)
    }

    /** Scripts whose non-spacing marks [normalizeTitle] strips. */
    private val MARK_SCRIPTS = setOf(Character.UnicodeScript.LATIN, Character.UnicodeScript.GREEK, Character.UnicodeScript.CYRILLIC)

    // --- Traditional → simplified (character and phrase maps loaded from classpath resources) ----

    private val hantHansChars: HashMap<Char, String> by lazy {
        val text = BookSearchIndex::class.java.getResourceAsStream("/hant-hans.txt")
            ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            ?.trim().orEmpty()
        HashMap<Char, String>(text.length).also { m ->
            var i = 0
            while (i < text.length) {
                val t = text[i]
                // The file is one run of pairs with no separators: a single UTF-16 traditional
                // char, then its simplified code point, which may take two chars.
                val s = Character.codePointAt(text, i + 1)
                m[t] = String(Character.toChars(s))
                i += 1 + Character.charCount(s)
            }
        }
    }

    private val hantHansPhrases: Map<String, String> by lazy {
        BookSearchIndex::class.java.getResourceAsStream("/hant-hans-phrases.txt")
            ?.bufferedReader(Charsets.UTF_8)?.use { r ->
                r.lineSequence().mapNotNull { line ->
                    val p = line.trim().split(' ')
                    // Lines without exactly two space-separated fields are skipped. For duplicate
                    // keys, the later line wins.
                    if (p.size == 2) p[0] to p[1] else null
                }.toMap()
            } ?: emptyMap()
    }

    /**
     * Converts traditional Chinese to simplified: two-character phrases from the phrase map first,
     * then single characters from the character map; unmapped characters are kept. Returns [s]
     * unchanged when the character map is empty.
     */
    fun toSimplified(s: String): String {
        val map = hantHansChars
        // With no character map, the phrase map is not used either.
        if (map.isEmpty()) return s
        val phrases = hantHansPhrases
        val out = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            // Phrases are matched on UTF-16 units. A surrogate half has no entry in either map, so
            // supplementary code points pass through unchanged.
            if (i + 1 < s.length) {
                val pair = s.substring(i, i + 2)
                val rep = phrases[pair]
                if (rep != null) {
                    out.append(rep); i += 2; continue
                }
            }
            out.append(map[s[i]] ?: s[i].toString())
            i++
        }
        return out.toString()
    }

    /** True when [s] reads as traditional Chinese according to the phrase and character maps. */
    fun isTraditional(s: String): Boolean {
        val map = hantHansChars
        val phrases = hantHansPhrases
        val big5 = big5Unencodable
        var cjk = 0
        var changed = 0
        var treatedAsSimp = 0 // unconverted CJK characters that Big5 cannot encode
        var i = 0
        while (i < s.length) {
            if (i + 1 < s.length) {
                val pair = s.substring(i, i + 2)
                val rep = phrases[pair]
                if (rep != null) {
                    cjk += 2
                    // Counts differing positions, and positions past the end of a shorter
                    // replacement count as changed. A pair mapped to a one-char phrase therefore
                    // adds 2 only if the first chars differ, and otherwise 1.
                    changed += (0 until pair.length).count { k -> k >= rep.length || pair[k] != rep[k] }
                    i += 2; continue
                }
            }
            val c = s[i]
            if (c in '\u3400'..'\u9FFF' || c in '\uF900'..'\uFAFF') {
                cjk++
                val simp = map[c]
                if (simp != null && simp != c.toString()) changed++
                else if (c in big5) treatedAsSimp++
            }
            i++
        }
        // Traditional when converted characters outnumber the Big5-unencodable ones and make up at
        // least a tenth of the CJK characters.
        return changed > treatedAsSimp && changed * 10 >= cjk
    }

    /**
     * Single-character simplified forms from the character map that are not themselves keys of the
     * map and cannot be encoded in Big5; empty when Big5 is unavailable.
     */
    private val big5Unencodable: Set<Char> by lazy {
        // Big5 may be missing from the runtime. The set is then empty and treatedAsSimp stays 0.
        val big5 = try { Charset.forName("Big5") } catch (_: Throwable) { return@lazy emptySet<Char>() }
        val map = hantHansChars
        val enc = big5.newEncoder()
        map.values.mapNotNullTo(HashSet()) {
            val trad = it.singleOrNull() ?: return@mapNotNullTo null
            // A value that is itself a key is not treated as simplified-only.
            if (trad in map) return@mapNotNullTo null
            trad.takeIf { !enc.canEncode(it) }
        }
    }

    /**
     * Token overlap between two sets, as a fraction of the smaller set; 0.0 when either set is
     * empty.
     */
    fun overlap(a: Set<String>, b: Set<String>): Double {
        // Returning early avoids dividing by zero.
        if (a.isEmpty() || b.isEmpty()) return 0.0
        return a.intersect(b).size.toDouble() / minOf(a.size, b.size)
    }

    fun authorsMatch(a: List<String>, b: List<String>): Boolean {
        // Tokens of one letter, such as initials, are dropped before comparing.
        val ta = b.map { n -> tokenize(n).filter { it.length > 1 }.toSet() }
        return a.any { n ->
            val toks = tokenize(n).filter { it.length > 1 }.toSet()
            // The isNotEmpty check keeps an author with no usable tokens from matching everyone,
            // since every set contains the empty set. For example, {"tolkien"} from "J. R. R.
            // Tolkien" is contained in {"john","ronald","reuel","tolkien"}, so the two match.
            toks.isNotEmpty() && ta.any { o -> o == toks || (o.isNotEmpty() && toks.containsAll(o)) || o.containsAll(toks) }
        }
    }

    private val STOP_WORDS = setOf(
        // English
        "the", "of", "and", "in", "on", "an", "to", "for", "with",
        // French
        "le", "la", "les", "l", "de", "du", "des", "et", "un", "une", "d",
        // Spanish
        "el", "los", "las", "y", "del",
        // German
        "der", "die", "das", "und", "den", "dem",
        // Italian
        "il", "lo", "gli", "di", "e", "o", "da",
        // Portuguese
        "do", "dos",
        // Dutch
        "het", "een", "van",
    )
}
