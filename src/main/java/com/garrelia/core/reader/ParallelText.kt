/*
 * Splits a book and its translation into sentences, reduces each sentence to normalized keys, and
 * scores leader–follower sentence pairs by idf-weighted key overlap. Those scores drive both
 * align, which runs a monotonic dynamic program and a backtrace to pair sentences and build
 * follower spans, and findChapter, which looks for a dense window of strong matches. The resulting
 * Alignment answers position queries in both directions, interpolating between neighbouring
 * matches when a sentence is unmatched. It can be cut down to a serializable KeptAlignment that
 * holds only the follower sentences it refers to, with rebased indices. findAnchor, mapOffset and
 * detectLanguage are standalone lookups that need no alignment.
 */
package com.garrelia.core.reader

import java.text.Normalizer
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.serialization.Serializable

/**
 * Sentence alignment between a book and its translation for the parallel ("two texts") mode.
 *
 * [align] pairs leader and follower sentences with a monotonic dynamic program and returns an
 * [Alignment]. [mapOffset] maps a position from one text to another by relative token index.
 */
object ParallelText {

    /**
     * A substring with its start offset in UTF-16 chars. Tokens use it with offsets into the
     * tokenized string, and sentences use it with offsets into the whole text rather than the
     * break segment.
     */
    data class Piece(val offset: Int, val text: String)

    /** A key with its [weight] (number or capitalized non-initial word = 2, else 1); only [content] keys are matched. */
    class Token(val key: String, val weight: Double, val content: Boolean)

    // ---- Tokenizer -----------------------------------------------------------

    private fun isCjk(cp: Int) =
        (cp in 0x2E80..0x9FFF) || (cp in 0xF900..0xFAFF) || (cp in 0x20000..0x2FFFF)

    /**
     * Hangul syllables block only. Words containing it become content from 2 chars instead of 4.
     */
    private fun isHangul(cp: Int) = cp in 0xAC00..0xD7AF

    /**
     * Decomposes compatibility forms, drops nonspacing marks and lowercases, so "Été" and "ete"
     * yield the same key "ete".
     */
    private fun nfkdLower(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFKD).replace(Regex("\\p{Mn}+"), "").lowercase()

    /** Split text into word/number tokens and single CJK characters with their offsets; punctuation/whitespace = gaps. */
    private fun tokenize(text: String): List<Piece> {
        val pieces = ArrayList<Piece>()
        var i = 0
        // -1 means no word run is open. flush emits the open run up to end and closes it.
        var runStart = -1
        fun flush(end: Int) {
            if (runStart >= 0) pieces.add(Piece(runStart, text.substring(runStart, end)))
            runStart = -1
        }
        while (i < text.length) {
            // Reads whole code points, so supplementary CJK characters (0x20000 and above, two
            // chars long) count as one character and i advances by charCount.
            val cp = Character.codePointAt(text, i)
            val cc = Character.charCount(cp)
            val isCjk = isCjk(cp)
            // Nonspacing marks count as word characters, so a combining accent stays inside its
            // word instead of splitting it.
            val isWord = isCjk || Character.isLetterOrDigit(cp) || Character.getType(cp) == Character.NON_SPACING_MARK.toInt()
            when {
                // Closes any open word, then emits the CJK character alone: "ab中c" gives "ab"@0,
                // "中"@2, "c"@3. Apostrophes and other punctuation fall to the else branch, so
                // "don't" gives "don" and "t".
                isCjk -> { flush(i); runStart = i; flush(i + cc) }  // each CJK char is its own token
                isWord -> { if (runStart < 0) runStart = i }
                else -> flush(i)
            }
            i += cc
        }
        // Closes a word that runs to the end of the text.
        flush(text.length)
        return pieces
    }

    /**
     * Start offsets only, used by mapOffset to count tokens up to a position.
     */
    private fun pieceOffsets(text: String): List<Int> = tokenize(text).map { it.offset }

    /** Extract keys: normalized words, the numbers inside them, and CJK bigrams. [lang] is not used. */
    fun extractTokens(text: String, lang: String?): List<Token> {
        // Empty text yields no tokens. This check also keeps codePointAt(0) below from running on
        // an empty token list.
        if (text.isEmpty()) return emptyList()
        val out = ArrayList<Token>()
        val tokens = tokenize(text)
        // Counts processed tokens, so the first token of the text never gets the capitalized
        // weight.
        var tokenIndex = 0
        for (idx in tokens.indices) {
            val tok = tokens[idx].text
            val first = tok.codePointAt(0)
            // Adjacent CJK characters form a bigram key; a lone one is kept but is not content.
            if (isCjk(first)) {
                val next = tokens.getOrNull(idx + 1)
                // Pairs this character with the next one only if that one is CJK and starts right
                // after it, with no gap. "中国人" gives content keys "中国" and "国人", plus "人" as a
                // non-content key.
                if (next != null && isCjk(next.text.codePointAt(0)) && next.offset == tokens[idx].offset + tok.length) {
                    out.add(Token(nfkdLower(tok + next.text), 1.0, true))
                } else {
                    out.add(Token(nfkdLower(tok), 1.0, false))
                }
                tokenIndex++
                continue
            }
            val key = nfkdLower(tok)
            // Each digit run inside a token becomes its own content key with weight 2. "B52s"
            // yields "52" and the word key "b52s". The digit key is not passed through nfkdLower.
            val numbers = Regex("\\p{N}+").findAll(tok).map { it.value }.toList()
            numbers.forEach { out.add(Token(it, 2.0, true)) }
            // A token made only of digits has already been added as a number, so no second word
            // key is added for it.
            val numberOnly = numbers.isNotEmpty() && tok.all { it.isDigit() }
            if (!numberOnly) {
                val hangul = tok.codePoints().anyMatch { isHangul(it) }
                // Non-initial tokens of at least 3 chars starting uppercase weigh 2. Non-content
                // keys are still emitted: SentenceList and the follower postings use them, while
                // norms and leader scores only use content keys.
                val capitalized = tokenIndex > 0 && tok.length >= 3 && tok.first().isUpperCase()
                // Short words are not content: at least 4 chars, or 2 for Hangul.
                out.add(Token(key, if (capitalized) 2.0 else 1.0, if (hangul) tok.length >= 2 else tok.length >= 4))
            }
            tokenIndex++
        }
        return out
    }

    // ---- Language detection --------------------------------------------------

    private val stopWordsByLanguage = mapOf(
        "en" to setOf("the", "and", "of", "to", "was", "were", "that", "with", "for", "his", "her", "this", "they", "from", "had", "at", "in", "on", "it", "is"),
        "fr" to setOf("le", "la", "les", "des", "une", "un", "et", "dans", "que", "qui", "\u00e9tait", "etait", "avec", "pour", "aux", "sur", "pas", "plus", "ses", "elle"),
        "de" to setOf("der", "die", "das", "und", "ein", "eine", "nicht", "mit", "von", "sich", "den", "dem", "auf", "war", "ist", "auch", "als", "zu"),
        "es" to setOf("el", "los", "las", "una", "del", "que", "por", "con", "para", "como", "pero", "m\u00e1s", "fue", "estaba", "sus", "al"),
        "it" to setOf("il", "gli", "della", "di", "che", "non", "per", "una", "con", "del", "era", "sono", "nel", "alla", "lo", "si"),
        "pt" to setOf("o", "os", "as", "uma", "um", "n\u00e3o", "nao", "com", "para", "que", "em", "dos", "das", "foi", "era", "mais"),
        "nl" to setOf("de", "het", "een", "van", "en", "niet", "dat", "zijn", "met", "voor", "op", "aan", "ook", "maar"),
    )

    /**
     * Returns a language code from script ratios over the letters of the first 2000 chars, or from
     * stop-word counts for Latin-script text; null when nothing is clear.
     */
    fun detectLanguage(text: String): String? {
        val sample = text.take(2000)
        // Only letters enter the ratios, so digits, spaces and punctuation don't dilute them. Text
        // with no letters returns null.
        val cps = sample.codePoints().toArray().filter { Character.isLetter(it) }
        if (cps.isEmpty()) return null
        fun ratio(range: IntRange) = cps.count { it in range }.toDouble() / cps.size
        when {
            // Kana is tested first and with a lower threshold, because Japanese mixes in Han
            // characters that would otherwise pass the 0.3 "zh" test below.
            ratio(0x3040..0x30FF) > 0.1 -> return "ja"
            ratio(0xAC00..0xD7AF) > 0.3 -> return "ko"
            ratio(0x4E00..0x9FFF) > 0.3 -> return "zh"
            // Cyrillic text is "uk" if any of the listed letters occurs anywhere in the sample,
            // else "ru".
            ratio(0x0400..0x04FF) > 0.3 -> return if (sample.any { it in "\u0456\u0457\u0454\u0491\u0406\u0407\u0404\u0490" }) "uk" else "ru"
            ratio(0x0370..0x03FF) > 0.3 -> return "el"
            ratio(0x0600..0x06FF) > 0.3 -> return "ar"
            ratio(0x0590..0x05FF) > 0.3 -> return "he"
            ratio(0x0E00..0x0E7F) > 0.3 -> return "th"
            ratio(0x0900..0x097F) > 0.3 -> return "hi"
        }
        // Splits on every non-letter run, so stop words compare as whole lowercase words.
        val words = sample.lowercase().split(Regex("[^\\p{L}]+")).filter { it.isNotEmpty() }
        // Hit counts per language, highest first. There are seven languages, so scores[1] below
        // always exists.
        val scores = stopWordsByLanguage.mapValues { (_, sw) -> words.count { it in sw } }.entries.sortedByDescending { it.value }
        val top = scores.first()
        val second = scores[1].value
        // Needs at least 3 hits and a 30% lead over the runner-up: 13 vs 10 passes (13 ≥ 13.0), 10
        // vs 8 fails (10 < 10.4).
        return if (top.value >= 3 && top.value >= second * 1.3) top.key else null
    }

    // ---- Sentence splitting ---------------------------------------------------

    private val abbreviations = setOf(
        "mr", "mrs", "ms", "dr", "st", "sr", "jr", "prof", "rev", "mme", "mlle",
        "m", "hr", "fr", "frl", "sra", "vs", "etc", "no", "p", "pp", "vol", "ch", "cap",
    )

    /** Split [text] into sentences; no sentence crosses one of the [breaks]. */
    fun splitSentences(text: String, lang: String?, breaks: List<Int> = emptyList()): List<Piece> {
        // Breaks outside 1 until length are dropped, and the rest are sorted and deduplicated. For
        // length 100, breaks [50, 0, 50, 120] give bounds [0, 50, 100].
        val bounds = (listOf(0) + breaks.filter { it in 1..<text.length }.sorted().distinct()).plus(text.length)
        val out = ArrayList<Piece>()
        for (b in 0 until bounds.size - 1) {
            // Skips empty segments, such as the single [0, 0] segment of empty text.
            val a = bounds[b]; val e = bounds[b + 1]; if (e <= a) continue
            // Newlines are replaced one for one by spaces, so offsets within sub still match the
            // text.
            val sub = text.substring(a, e).replace('\r', ' ').replace('\n', ' ')
            var start = 0
            var i = 0
            while (i < sub.length) {
                val c = sub[i]
                // CJK full stops always end a sentence, with no whitespace or case check.
                val cjk = c in "。！？｡"
                if (!cjk && c !in ".!?…") { i++; continue }
                var j = i + 1
                // Absorbs further terminators and closing quotes or brackets, so `?!"` stays with
                // its sentence and j points past them.
                while (j < sub.length && (sub[j] in ".!?…。！？" || sub[j] in "\"'”’»)]）」』】›")) j++
                val boundary = when {
                    cjk -> true
                    // A terminator at the end of the segment always ends a sentence.
                    j >= sub.length -> true
                    // A terminator directly followed by a non-space, as in "3.5", does not end a
                    // sentence.
                    !sub[j].isWhitespace() -> false
                    else -> {
                        var k = j
                        while (k < sub.length && sub[k].isWhitespace()) k++
                        val word = sub.substring(start, i).takeLastWhile { it.isLetter() }
                        when {
                            // Only whitespace follows, so the segment ends here.
                            k >= sub.length -> true
                            // A lowercase next word continues the sentence, as after "etc. and".
                            sub[k].isLowerCase() -> false
                            // The word is the run of letters right before the terminator. A single
                            // uppercase letter is an initial, as in "J. Smith".
                            c == '.' && word.length == 1 && word[0].isUpperCase() -> false
                            // Known abbreviations keep the sentence going, e.g. "Dr. Watson". "!"
                            // and "?" before a non-lowercase word always end it.
                            c == '.' -> word.lowercase() !in abbreviations
                            else -> true
                        }
                    }
                }
                // Resumes scanning after the absorbed run, so the same terminators are not tested
                // again.
                if (!boundary) { i = j; continue }
                var k = j
                // Trailing whitespace joins the finished sentence, so within each segment the
                // pieces cover every character.
                while (k < sub.length && sub[k].isWhitespace()) k++
                out.add(Piece(a + start, sub.substring(start, k)))
                // The next sentence starts at its first non-space character.
                start = k
                i = k
            }
            // Text after the last terminator becomes a final sentence even without punctuation.
            if (start < sub.length) out.add(Piece(a + start, sub.substring(start)))
        }
        return out
    }

    // ---- Alignment ------------------------------------------------------------

    /** Content keys of a leader sentence with their highest weight; with a translation, the original only adds its heavy keys. */
    private fun wordScores(leaderText: String, leaderTranslated: String?, lang: String?): Map<String, Double> {
        // Keys map to their highest weight. Only content keys enter.
        val scores = LinkedHashMap<String, Double>()
        // With no translation this adds nothing, because extractTokens returns empty for "".
        extractTokens(leaderTranslated ?: "", lang).forEach { if (it.content) scores[it.key] = max(scores[it.key] ?: 0.0, it.weight) }
        // Without a translation all content keys of the original count. With one, only weight-2
        // keys (numbers, capitalized non-initial words) are added, e.g. "1900" from an original
        // whose translation supplied the rest.
        extractTokens(leaderText, null).forEach { if (it.content && (leaderTranslated == null || it.weight > 1.0)) scores[it.key] = max(scores[it.key] ?: 0.0, it.weight) }
        return scores
    }

    /** Inverse document frequency of [key] among [n] follower sentences. */
    private fun idf(n: Int, postings: Map<String, List<Int>>, key: String) =
        ln(1 + n.toDouble() / max(postings[key]?.size ?: 1, 1))

    /** Per leader sentence, the idf-weighted similarity 2·shared/(both norms) to each follower sentence sharing a key. */
    private fun computeSimilarities(leader: List<LeaderSentence>, follower: List<FollowerSentence>, lang: String?): List<Map<Int, Double>> {
        // idf below is ln(1 + n/df), with df = the number of follower sentences containing the
        // key. For n=100 and df=4 that is ln 26 ≈ 3.26. A key no follower has counts as df 1, at
        // the highest idf.
        val n = follower.size
        val fTokens = follower.map { extractTokens(it.text, lang) }
        val postings = LinkedHashMap<String, MutableList<Int>>()
        // Each follower sentence is listed once per distinct key, in ascending order, and for all
        // keys, content or not.
        fTokens.forEachIndexed { j, tokens -> tokens.map { it.key }.toSet().forEach { postings.getOrPut(it) { ArrayList() }.add(j) } }
        // A follower norm is the unweighted idf sum over its distinct content keys.
        val fNorms = fTokens.map { tokens -> tokens.filter { it.content }.map { it.key }.toSet().sumOf { idf(n, postings, it) } }
        return leader.map { sentence ->
            val scores = wordScores(sentence.text, sentence.translated, lang)
            // The leader norm includes keys absent from every follower sentence at full idf. Such
            // keys lower every similarity of this sentence.
            val leaderNorm = scores.entries.sumOf { (key, weight) -> weight * idf(n, postings, key) }
            val dots = LinkedHashMap<Int, Double>()
            for ((key, weight) in scores) {
                // A follower sentence scores for a leader key even if the key is non-content on
                // its side.
                for (j in postings[key] ?: emptyList()) dots[j] = (dots[j] ?: 0.0) + weight * idf(n, postings, key)
            }
            // Only follower sentences sharing a key appear, and absent ones mean zero. One shared
            // key of weight 1 and idf 2 on both sides gives 2·2/(2+2) = 1.0. With weight 2 it
            // gives 8/6 ≈ 1.33, so values can exceed 1.
            dots.mapNotNull { (j, dot) -> val denom = leaderNorm + fNorms[j]; if (denom > 0.0) j to 2 * dot / denom else null }.toMap()
        }
    }

    /** Follower text split into sentences, each with its token keys. */
    class SentenceList(val sentences: List<SentenceKeys>) {
        /**
         * Splits and tokenizes the text in one pass. Offsets come from splitSentences, so they
         * index the whole text.
         */
        constructor(text: String, language: String?, breaks: List<Int>) : this(
            splitSentences(text, language, breaks).map { piece ->
                SentenceKeys(piece.offset, extractTokens(piece.text, language).map { it.key }.toSet())
            }
        )

        /**
         * Keys include non-content keys, but findAnchor only counts those also found in the
         * leader's content scores.
         */
        class SentenceKeys(val offset: Int, val keys: Set<String>)
    }

    // ---- Position lookup -----------------------------------------------------

    /** Best-scoring follower sentence within [maxDist] of [offset] that shares at least two keys with the leader sentence. */
    fun findAnchor(leaderText: String, leaderTranslated: String?, followerList: SentenceList, offset: Int, maxDist: Int, lang: String?): Found? {
        // Candidates are chosen by start offset only, within maxDist either way.
        val candidates = followerList.sentences.filter { abs(it.offset - offset) <= maxDist }
        if (candidates.isEmpty()) return null
        val qTokens = wordScores(leaderText, leaderTranslated, lang)
        // A leader sentence without content keys cannot anchor.
        if (qTokens.isEmpty()) return null
        val docCounts = HashMap<String, Int>()
        // Document frequencies are counted among the candidates only, not the whole text.
        candidates.forEach { c -> c.keys.filter { it in qTokens }.forEach { docCounts[it] = (docCounts[it] ?: 0) + 1 } }
        val n = candidates.size.toDouble()
        val total = qTokens.values.sum()
        var best: Found? = null
        for (c in candidates) {
            val matched = c.keys.filter { it in qTokens }
            // One shared key is too weak a match.
            if (matched.size < 2) continue
            // The shared keys must carry at least a quarter of the leader's total weight.
            if (matched.sumOf { qTokens[it] ?: 0.0 } < total / 4) continue
            // The idf·weight sum is damped linearly with distance, from factor 1.0 at offset to
            // 0.7 at maxDist. Half of maxDist gives 0.85. maxDist is raised to at least 1 so the
            // division is defined.
            val score = matched.sumOf { key -> ln(1 + n / (docCounts[key] ?: 1)) * (qTokens[key] ?: 1.0) } *
                (1 - 0.3 * minOf(1.0, abs(c.offset - offset).toDouble() / maxDist.toDouble().coerceAtLeast(1.0)))
            // Strict comparison: on ties the earlier candidate wins, and a score must be positive
            // to count.
            if (score > (best?.score ?: 0.0)) best = Found(c.offset, score)
        }
        return best
    }

    /**
     * Offset of the chosen follower sentence and its score.
     */
    data class Found(val offset: Int, val score: Double)

    /**
     * Follower index of a leader sentence's best match, with weight = similarity − 0.25.
     */
    private class Peak(val index: Int, val weight: Double)

    /**
     * Guesses the follower chapter of the leader sentences from the heaviest run of strong matches,
     * if it clearly beats the rest; null otherwise. [hintChapter] breaks ties between equal matches.
     */
    fun findChapter(leader: List<LeaderSentence>, follower: List<FollowerSentence>, hintChapter: Int?, lang: String?): Int? {
        /**
         * With no sentences on either side there is no chapter to pick.
         */
        if (leader.isEmpty() || follower.isEmpty()) return null
        /**
         * Without a hint every distance is 0, so ties fall to the lowest index.
         */
        fun chapterDistance(index: Int) = abs(follower[index].chapter - (hintChapter ?: follower[index].chapter))
        val peaks = ArrayList<Peak>()
        for (row in computeSimilarities(leader, follower, lang)) {
            val best = row.values.maxOrNull() ?: continue
            // Uses the same 0.25 threshold as align. Rows with no match above it add no peak.
            if (best <= 0.25) continue
            // Among follower sentences within 0.02 of the best, picks the one nearest the hinted
            // chapter, then the lowest index.
            val index = row.filter { it.value >= best - 0.02 }.keys.minWithOrNull(compareBy<Int>({ chapterDistance(it) }, { it }))
            if (index != null) peaks.add(Peak(index, best - 0.25))
        }
        /**
         * bestWindow needs peaks in follower order.
         */
        peaks.sortBy { it.index }
        val total = peaks.sumOf { it.weight }
        if (total <= 0.0) return null
        /**
         * The window is in follower sentences: twice the leader count, at least 20.
         */
        val windowLength = max(2 * leader.size, 20)
        val best = bestWindow(windowLength, peaks)
        /**
         * An end of -1 means no window with positive weight was found.
         */
        if (best.second < best.first) return null
        val firstIndex = peaks[best.first].index
        val lastIndex = peaks[best.second].index
        /**
         * The rival is the best window among peaks lying more than windowLength outside the chosen
         * window.
         */
        val rival = bestWindow(windowLength, peaks.filter { it.index < firstIndex - windowLength || it.index > lastIndex + windowLength }).third
        /**
         * The winner needs a third of all peak weight and twice the rival. Total 9, best 4, rival
         * 1.5 passes (4 ≥ 3, 4 ≥ 3).
         */
        if (best.third < total / 3 || best.third < 2 * rival) return null
        /**
         * Returns the chapter of the peak where 10% of the window weight is reached, so a stray
         * first peak is skipped. With window weight 3.0 and peaks 0.1 then 0.5, the second decides
         * (0.6 ≥ 0.3).
         */
        var acc = 0.0
        for (peak in peaks.subList(best.first, best.second + 1)) {
            acc += peak.weight
            if (acc >= best.third / 10) return follower[peak.index].chapter
        }
        /**
         * Reached only if rounding keeps acc below the 10% mark.
         */
        return follower[firstIndex].chapter
    }

    /** Heaviest run of [items] (sorted by index) whose indices lie within [windowLength]. Returns (start, end, weight). */
    private fun bestWindow(windowLength: Int, items: List<Peak>): Triple<Int, Int, Double> {
        // Empty input returns (0, -1, 0.0). The -1 end marks "no window", and the 0.0 weight makes
        // an empty rival harmless.
        var bestStart = 0
        var bestEnd = -1
        var bestWeight = 0.0
        var left = 0
        var window = 0.0
        for (i in items.indices) {
            window += items[i].weight
            // Drops peaks from the left until the first and last indices are at most windowLength
            // apart.
            while (items[i].index - items[left].index > windowLength) { window -= items[left].weight; left++ }
            // Strict comparison keeps the earliest of equally heavy windows.
            if (window > bestWeight) { bestWeight = window; bestStart = left; bestEnd = i }
        }
        return Triple(bestStart, bestEnd, bestWeight)
    }

    /**
     * Aligns leader and follower sentences with a monotonic dynamic program: each step skips a
     * sentence on either side or pairs two whose similarity exceeds 0.25.
     */
    fun align(leader: List<LeaderSentence>, follower: List<FollowerSentence>, lang: String?): Alignment {
        val m = leader.size
        val n = follower.size
        val starts = leader.map { it.offset }
        // Empty input gives all-null matches and no lengths or spans. Every Alignment query
        // tolerates that.
        if (m == 0 || n == 0) return Alignment(starts, MutableList<Int?>(m) { null }, follower)

        val sim = computeSimilarities(leader, follower, lang)
        // Row and column 0 stay 0, so skipping any prefix is free.
        val score = Array(m + 1) { DoubleArray(n + 1) }
        // Back-pointer codes: 0 = pair i-1 with j-1, 1 = skip the leader sentence, 2 = skip the
        // follower sentence.
        val back = Array(m + 1) { ByteArray(n + 1) }

        for (i in 1..m) {
            for (j in 1..n) {
                // Skipping the leader sentence is the default. The other moves must be strictly
                // better, so ties prefer 1, then 2, then a match.
                var best = score[i - 1][j]; var dir: Byte = 1
                val skipJ = score[i][j - 1]
                if (skipJ > best) { best = skipJ; dir = 2 }
                // A match adds only its excess over 0.25, so the total score sums the excesses.
                // Each match moves both indices, so pairs never cross or repeat a sentence.
                sim[i - 1][j - 1]?.let { s -> if (s > 0.25) { val matchScore = score[i - 1][j - 1] + s - 0.25; if (matchScore > best) { best = matchScore; dir = 0 } } }
                score[i][j] = best
                back[i][j] = dir
            }
        }

        val matches = ArrayList<Pair<Int, Int>>()
        var i = m
        var j = n
        // The backtrace stops at the first row or column, where no match is possible.
        while (i > 0 && j > 0) {
            when (back[i][j]) {
                0.toByte() -> { matches.add(Pair(i - 1, j - 1)); i--; j-- }
                1.toByte() -> i--
                else -> j--
            }
        }
        // Matches are collected from the end, so reversing leaves both indices ascending.
        matches.reverse()

        val matchFor = arrayOfNulls<Int>(m)
        matches.forEach { matchFor[it.first] = it.second }
        val spans = arrayOfNulls<IntRange>(m)
        // Span per matched sentence: its follower sentence plus, when the next leader sentence is
        // matched too, the follower sentences before that match (within the same chapter).
        for (k in matches.indices) {
            val (s, f) = matches[k]
            var hi = f
            // If leader s+1 is matched, s also takes the follower sentences skipped before that
            // match. With s=4→10 and s=5→13 the span is 10..12. With consecutive matches, hi stays
            // f.
            if (k + 1 < matches.size && matches[k + 1].first == s + 1) hi = max(f, matches[k + 1].second - 1)
            // A span never crosses into another chapter. It is trimmed back to f's chapter.
            while (hi > f && follower[hi].chapter != follower[f].chapter) hi--
            spans[s] = f..hi
        }
        // Spans are null for unmatched leader sentences. spanAt then falls back to followerAt.
        return Alignment(starts, matchFor.toList(), follower, leader.map { it.length }, spans.toList())
    }

    /** Maps [offset] in [fromText] to the token at the same relative token index in [toText]. */
    fun mapOffset(offset: Int, fromText: String, toText: String): Int {
        val from = pieceOffsets(fromText)
        val to = pieceOffsets(toText)
        // Fewer than two source tokens or no target tokens map to 0.
        if (from.size <= 1 || to.isEmpty()) return 0
        // The token starting at or before offset. Offsets before the first token use token 0.
        val index = max(from.indexOfLast { it <= offset }, 0)
        // Proportional index, truncated, with the last token pinned to the last. With 10 source
        // and 20 target tokens, index 3 gives target 6. The result is the start offset of that
        // token.
        val target = if (index == from.size - 1) to.size - 1 else (index.toDouble() / from.size * to.size).toInt()
        return to[target.coerceIn(0, to.size - 1)]
    }

    /**
     * sure is true only when the leader sentence itself is matched.
     */
    data class FollowerAt(val sentence: FollowerSentence, val sure: Boolean)
    /**
     * sure is true only if both ends came from stored spans.
     */
    data class FollowerRange(val chapter: Int, val offset: Int, val length: Int, val sure: Boolean)
    /**
     * sure is true only for a direct match.
     */
    data class LeaderRange(val offset: Int, val length: Int, val sure: Boolean)

    /**
     * starts and matches run parallel, one entry per leader sentence. lengths and spans may be
     * empty, so they are read with getOrElse/getOrNull. Follower indices refer to the follower
     * list.
     */
    class Alignment(
        val starts: List<Int>,           // Leader sentence start offsets.
        val matches: List<Int?>,         // Matched follower index per leader sentence, null = gap.
        val follower: List<FollowerSentence>,
        val lengths: List<Int> = emptyList(),        // Leader sentence lengths.
        val spans: List<IntRange?> = emptyList(),    // Follower sentences covered by each leader sentence.
        val givenUp: Boolean = false,
    ) {
        companion object

        /**
         * Returns a copy with givenUp set, sharing the same lists.
         */
        fun giveUp(): Alignment = Alignment(starts, matches, follower, lengths, spans, true)

        /** Follower range for the leader text from [start] to [end]; null when a bound has no follower sentence. */
        fun followerRange(start: Int, end: Int): FollowerRange? {
            // An empty side means there is nothing to map.
            if (starts.isEmpty() || follower.isEmpty()) return null
            // Fraction of leader sentence s before offset, clamped to 0..1. Start 100, length 50,
            // offset 125 gives 0.5. An unknown length gives 0.
            fun lengthAt(s: Int, offset: Int): Double {
                val leaderLength = lengths.getOrElse(s) { 0 }
                return if (leaderLength > 0) ((offset - starts[s]).toDouble() / leaderLength).coerceIn(0.0, 1.0) else 0.0
            }
            // Interpolates over the span's characters, from the first sentence's start to the last
            // one's end. First at 1000, last at 1200 with length 100 and progress 0.5 gives 1150.
            fun interpolatePosition(span: IntRange, progress: Double): Pair<Int, Int> {
                val first = follower[span.first]
                val last = follower[span.last]
                val offset = first.offset + ((last.offset + last.length - first.offset) * progress).roundToInt()
                // The index is the first span sentence whose end reaches that offset, else the
                // last one.
                val index = span.firstOrNull { idx -> follower[idx].let { it.offset + it.length >= offset } } ?: span.last
                return Pair(index, offset)
            }
            // The leader sentence containing start, or 0 if start precedes all.
            val firstSentence = max(starts.indexOfLast { it <= start }, 0)
            // Uses end-1, so an end exactly at a sentence start does not pull that sentence in.
            // The max covers empty or reversed ranges.
            val lastFound = starts.indexOfLast { it <= max(start, end - 1) }
            val lastSentence = max(firstSentence, if (lastFound < 0) firstSentence else lastFound)
            // If either bound has no follower sentence, the whole range is null.
            val (firstSpan, firstSure) = spanAt(firstSentence) ?: return null
            val (lastSpan, lastSure) = spanAt(lastSentence) ?: return null
            val from = interpolatePosition(firstSpan, lengthAt(firstSentence, start))
            var to = interpolatePosition(lastSpan, lengthAt(lastSentence, end))
            // The start fixes the chapter of the result.
            val chapter = follower[from.first].chapter
            // When the end is before the start, index becomes from.first. When it is in another
            // chapter, index is the last same-chapter sentence not past to.first.
            if (follower[to.first].chapter != chapter || to.first < from.first) {
                // Keep the end in the start's chapter and not before the start.
                val index = (from.first until follower.size).lastOrNull { follower[it].chapter == chapter && it <= max(from.first, to.first) } ?: from.first
                to = Pair(index, follower[index].offset + follower[index].length)
            }
            // Moves the start back to just after a clause break, or to its sentence start.
            val rangeStart = snapStart(follower[from.first], from.second)
            // The end is at least one char past the start, then extended to the next break.
            val rangeEnd = snapEnd(follower[to.first], max(to.second, rangeStart + 1))
            // Length is at least 1, even when snapping collapses the range.
            return FollowerRange(chapter, rangeStart, max(rangeEnd - rangeStart, 1), firstSure && lastSure)
        }

        /**
         * A stored span is sure. Otherwise followerAt guesses a single sentence, marked unsure.
         */
        private fun spanAt(sentence: Int): Pair<IntRange, Boolean>? {
            spans.getOrNull(sentence)?.let { return it to true }
            // With no stored span and no followerAt result, the bound has no follower sentence.
            val at = followerAt(starts[sentence]) ?: return null
            val index = follower.indexOf(at.sentence)
            return if (index < 0) null else IntRange(index, index) to false
        }

        /**
         * Requires f.text to start at f.offset, since offsets index it by difference. The same
         * holds in snapEnd.
         */
        private fun snapStart(f: FollowerSentence, offset: Int): Int {
            val text = f.text; var i = (offset - f.offset).coerceIn(0, text.length)
            // Walks back until the previous char is a break and the current one is a space or
            // newline. In "Yes, he said." from "said" it stops at index 4, then skips the space to
            // land on "he".
            while (i > 0 && (!isBreak(text[i - 1]) || i >= text.length || (text[i] != ' ' && text[i] != '\n'))) i--
            while (i < text.length && (text[i] == ' ' || text[i] == '\n')) i++
            return f.offset + i
        }

        /**
         * Walks forward to a break that is followed by a space or newline or ends the text, and
         * includes it. "Yes, he said." from index 1 gives "Yes,". Without a break it runs to the
         * end, minus trailing whitespace.
         */
        private fun snapEnd(f: FollowerSentence, offset: Int): Int {
            val text = f.text; var i = (offset - f.offset).coerceIn(0, text.length)
            while (i < text.length && !(isBreak(text[i]) && (i + 1 == text.length || text[i + 1] in " \n"))) i++
            var j = minOf(i + 1, text.length)
            while (j > 0 && text[j - 1] in " \n") j--
            return f.offset + j
        }

        /**
         * Clause breaks count too, so ranges snap to commas and dashes as well as sentence ends.
         */
        private fun isBreak(c: Char) = c in ",;:.!?—–，、。；！？"

        /**
         * Share of leader sentences with a direct match. Empty gives 0.0.
         */
        fun matchRatio(): Double {
            if (matches.isEmpty()) return 0.0
            return matches.count { it != null }.toDouble() / matches.size
        }

        /**
         * Null when nothing matched.
         */
        fun lastMatchedChapter(): Int? = matches.lastOrNull { it != null }?.let { follower[it].chapter }

        /** Leader range for the follower sentence at [offset] in [chapter]; interpolated between matches when unmatched. */
        fun leaderRange(chapter: Int, offset: Int): LeaderRange? {
            if (starts.isEmpty()) return null
            fun lengthOf(s: Int) = lengths.getOrElse(s) { 0 }
            // The last follower sentence of the chapter starting at or before offset. Offsets
            // before all of them use the chapter's first sentence.
            val lastBefore = follower.indexOfLast { it.chapter == chapter && it.offset <= offset }
            val index = if (lastBefore < 0) follower.indexOfFirst { it.chapter == chapter } else lastBefore
            if (index < 0) return null
            // Spans are not consulted here. A follower sentence inside a span but unmatched falls
            // to interpolation below.
            val matched = matches.indexOf(index)
            if (matched >= 0) return LeaderRange(starts[matched], lengthOf(matched), true)
            // Matched pairs in leader order. Follower indices also ascend, since align never
            // crosses pairs.
            val pairs = matches.mapIndexedNotNull { s, f -> f?.let { s to it } }
            val before = pairs.lastOrNull { it.second < index } ?: return null
            val after = pairs.firstOrNull { it.second > index } ?: return null
            // Guards the proportion below against a zero or negative leader gap.
            if (after.first <= before.first) return null
            // Leader index is placed proportionally and truncated. Before (3,10), after (7,20) and
            // follower 15 give t 0.5 and leader 5.
            val t = (index - before.second).toDouble() / (after.second - before.second)
            val s = min(after.first, before.first + (t * (after.first - before.first)).toInt())
            return LeaderRange(starts[s], lengthOf(s), false)
        }

        /** Follower sentence at leader [offset]: its match, else interpolated from the neighbouring matches. */
        fun followerAt(offset: Int): FollowerAt? {
            if (starts.isEmpty() || follower.isEmpty()) return null
            // The leader sentence containing offset, or 0 if offset precedes all starts.
            val i = max(starts.indexOfLast { it <= offset }, 0)
            matches[i]?.let { return FollowerAt(follower[it], true) }
            // Nearest matched leader sentences on each side.
            val lo = (i - 1 downTo 0).firstOrNull { matches[it] != null }
            val hi = (i + 1 until starts.size).firstOrNull { matches[it] != null }
            val target = if (lo == null || hi == null) {
                // Before the first match nothing is guessed.
                if (lo == null) return null
                // After the last match: extrapolate at the average pace, at most 12 sentences and within the chapter.
                if (i - lo > 12) return null
                val loMatch = matches[lo]!!
                val firstMatched = matches.indexOfFirst { it != null }
                // Pace is follower sentences per leader sentence from the first to the last match,
                // clamped to 0.25..4. Matches 0→0 and 10→20 give pace 2, so i=13 maps to 26,
                // capped at the chapter end.
                val pace = if (lo > firstMatched) ((loMatch - matches[firstMatched]!!).toDouble() / (lo - firstMatched)).coerceIn(0.25, 4.0) else 1.0
                // The last follower index in loMatch's chapter.
                val chapterEnd = (loMatch until follower.size).lastOrNull { follower[it].chapter == follower[loMatch].chapter } ?: loMatch
                min(loMatch + ((i - lo) * pace).roundToInt(), chapterEnd)
            } else {
                val loMatch = matches[lo]!!
                // Between two matches the index is interpolated and rounded. 4→40 and 8→48 give 44
                // for i=6.
                val t = (i - lo).toDouble() / (hi - lo)
                loMatch + (t * (matches[hi]!! - loMatch)).roundToInt()
            }
            return FollowerAt(follower[target.coerceIn(0, follower.size - 1)], false)
        }

        /** Serializable form keeping only the follower sentences the alignment refers to. */
        fun toKept(): KeptAlignment {
            // Span endpoints count as used, so whole spans survive the trimming.
            val used = matches.filterNotNull() + spans.filterNotNull().flatMap { listOf(it.first, it.last) }
            val lo = used.minOrNull() ?: 0
            // With nothing used, hi < lo and no follower sentences are kept.
            val hi = used.maxOrNull() ?: -1
            // Indices are rebased by lo: keeping 50..60 turns match 55 into 5. On the restored
            // Alignment, followerAt's extrapolation and the chapter clamps only reach kept
            // sentences.
            return KeptAlignment(
                starts,
                lengths,
                matches.map { it?.let { m -> m - lo } },
                spans.map { it?.let { r -> listOf(r.first - lo, r.last - lo) } },
                if (hi >= lo) follower.subList(lo, hi + 1).map { KeptSentence(it.chapter, it.offset, it.length, it.text) } else emptyList(),
                givenUp,
            )
        }
    }

    /**
     * Serialized form of an Alignment, with spans as two-element lists.
     */
    @Serializable
    data class KeptAlignment(
        val starts: List<Int>,
        val lengths: List<Int>,
        val matches: List<Int?>,
        val spans: List<List<Int>?>,
        val follower: List<KeptSentence>,
        val givenUp: Boolean = false,
    ) {
        /**
         * Span lists of any size other than 2 become null, so their leader sentences fall back to
         * followerAt.
         */
        fun toAlignment(): Alignment = Alignment(
            starts,
            matches,
            follower.map { FollowerSentence(it.c, it.o, it.l, it.t) },
            lengths,
            spans.map { span -> span?.takeIf { it.size == 2 }?.let { IntRange(it[0], it[1]) } },
            givenUp,
        )
    }

    /**
     * Fields hold a follower sentence's values in FollowerSentence constructor order, as written
     * by toKept and read by toAlignment.
     */
    @Serializable
    data class KeptSentence(val c: Int, val o: Int, val l: Int, val t: String)

    /**
     * text must start at offset: snapStart and snapEnd index it by offset differences.
     */
    data class FollowerSentence(val chapter: Int, val offset: Int, val length: Int, val text: String)

    /**
     * translated, when present, supplies the main keys in wordScores. The original then only adds
     * its weight-2 keys.
     */
    data class LeaderSentence(val offset: Int, val length: Int, val text: String, val translated: String?)
}
