/*
 * Converts Chinese text into space-separated syllables made of IPA-style letters with tone arrows.
 * The constructor fills a lexicon of numbered-tone pinyin and, optionally, a table of word
 * log-probabilities, both from deflated tab-separated data. toPinyin first rewrites ASCII numbers
 * as Chinese numerals and normalizes punctuation, then cuts the text into runs of Hanzi and
 * non-Hanzi characters. Each Hanzi run is segmented into words by segmentWords and read through
 * splitToPinyin and toSyllable. Non-Hanzi runs that contain letters go to the fallback if one was
 * set; otherwise their letters are dropped.
 */
package com.garrelia.core.voices

import kotlin.math.ln

class PinyinConverter(
    lexiconData: ByteArray,
    wordsData: ByteArray?,
) {

    /**
     * Maps a word to its syllables in numbered-tone pinyin; a word that appears twice keeps its
     * last line.
     */
    private val lexicon = HashMap<String, List<String>>()

    /**
     * Holds log probabilities once init finishes, and stays empty when no word data is given.
     */
    private val wordScores = HashMap<String, Double>()

    /**
     * Is ln of the "#total" entry, or stays 0 when that entry is absent.
     */
    private var totalLogFreq = 0.0

    /**
     * Bounds the match window in splitToPinyin and segmentWords; lexicon keys count up to 8
     * characters, word-list entries up to 12.
     */
    private var maxWordLength = 1

    /**
     * Handles non-Hanzi runs that contain letters; while it is null, those letters are dropped.
     */
    private var fallbackConverter: ((String) -> String)? = null

    init {
        val text = Phonemizer.inflate(lexiconData).toString(Charsets.UTF_8)
        for (line in text.split('\n')) {
            val tab = line.indexOf('\t')
            // Lines without a tab, including a trailing empty line, are skipped.
            if (tab < 0) continue
            val word = line.substring(0, tab)
            val pinyin = line.substring(tab + 1).split(' ').filter { it.isNotEmpty() }
            lexicon[word] = pinyin
            maxWordLength = maxOf(maxWordLength, word.length)
        }
        // This cap applies only to lexicon keys, since word-list entries below may still raise the
        // value to 12.
        maxWordLength = minOf(maxWordLength, 8)

        if (wordsData != null) {
            val wordsText = Phonemizer.inflate(wordsData).toString(Charsets.UTF_8)
            for (line in wordsText.split('\n')) {
                // Empty fields are removed, so doubled tabs still give two parts.
                val parts = line.split('\t').filter { it.isNotEmpty() }
                if (parts.size != 2) continue
                val freq = parts[1].toDoubleOrNull() ?: continue
                // The total can sit on any line, because it is subtracted only after the loop.
                if (parts[0] == "#total") {
                    totalLogFreq = ln(freq)
                    continue
                }
                wordScores[parts[0]] = ln(freq)
                maxWordLength = maxOf(maxWordLength, minOf(parts[0].length, 12))
            }
            // Turn log frequencies into log probabilities relative to the total.
            for (word in wordScores.keys.toList()) {
                // For example, a frequency of 50 with a total of 1000 gives ln 50 − ln 1000 = ln
                // 0.05 ≈ −3.0.
                wordScores[word] = wordScores.getValue(word) - totalLogFreq
            }
        }
    }

    fun setFallback(f: ((String) -> String)?) { fallbackConverter = f }

    /**
     * Numbers are converted first, so digits become Hanzi and are read together with the
     * surrounding text.
     */
    fun toPinyin(text: String): String {
        val normalized = normalizePunctuation(convertNumbers(text))
        val result = StringBuilder()
        val buffer = StringBuilder()
        // Is null until the first character sets the run type.
        var bufferIsHanzi: Boolean? = null

        fun flush() {
            if (bufferIsHanzi == null || buffer.isEmpty()) return
            val fb = fallbackConverter
            // Syllables within a word are joined with nothing between them, and words are
            // separated by one space.
            if (bufferIsHanzi!!) {
                val converted = segmentWords(buffer.toString()).joinToString(" ") { word ->
                    splitToPinyin(word).joinToString("") { convertSyllable(it) }
                }
                result.append(converted)
            } else if (fb != null && buffer.any { it.isLetter() }) {
                result.append(fb(buffer.toString()))
                buffer.setLength(0)
                return
            } else {
                // Without a fallback, or in a run with no letters, only non-letters such as
                // punctuation and spaces are kept.
                for (c in buffer) {
                    if (!c.isLetter()) result.append(c)
                }
            }
            buffer.setLength(0)
        }

        for (char in normalized) {
            val isH = isHanzi(char)
            // A change of character class ends the run; the first flush is a no-op because the
            // type is still null.
            if (bufferIsHanzi != isH) {
                flush()
                bufferIsHanzi = isH
            }
            buffer.append(char)
        }
        flush()
        // Splits on the space character only, which collapses the spaces that punctuation
        // replacement adds.
        return result.toString().split(' ').filter { it.isNotEmpty() }.joinToString(" ")
    }

    /**
     * A whole-word entry is used only when it has one syllable per character; otherwise the
     * longest matching entry is taken greedily from the left, down to 2 characters long, and
     * single characters fall back to their first reading.
     */
    fun splitToPinyin(word: String): List<String> {
        lexicon[word]?.let { if (it.size == word.length) return it }
        val out = ArrayList<String>()
        var i = 0
        while (i < word.length) {
            var matched = 0
            for (len in minOf(maxWordLength, word.length - i) downTo 2) {
                val entry = lexicon[word.substring(i, i + len)]
                // Entries whose syllable count differs from their length are ignored.
                if ((entry?.size ?: 0) == len) { matched = len; break }
            }
            if (matched > 1) {
                out.addAll(lexicon.getValue(word.substring(i, i + matched)))
            } else {
                // An unknown character yields an empty syllable, which toSyllable turns into
                // nothing.
                out.add(lexicon[word[i].toString()]?.firstOrNull().orEmpty())
            }
            i += if (matched > 1) matched else 1
        }
        return out
    }

    // Best-scoring segmentation, computed backwards from the end of the text.
    fun segmentWords(text: String): List<String> {
        val n = text.length
        if (n == 0) return emptyList()
        // Scores an unknown character just below a frequency of 1 out of the total; with no word
        // data the total is 0, so this is −1.
        val unseenWordScore = -totalLogFreq - 1
        val score = DoubleArray(n + 1)
        val back = IntArray(n + 1) { n }
        for (pos in n - 1 downTo 0) {
            // The one-character step is always available, so every position gets a score and a
            // back pointer.
            score[pos] = (wordScores[text[pos].toString()] ?: unseenWordScore) + score[pos + 1]
            back[pos] = pos + 1
            // wordScore returns null for substrings found in neither table, and those are skipped.
            for (end in pos + 2..minOf(n, pos + maxWordLength)) {
                val candidateScore = wordScore(unseenWordScore, text.substring(pos, end)) ?: continue
                // Because the test is strict, a tie keeps the earlier choice. For example, with
                // a=−5, b=−6 and ab=−8, the split a+b gives −11 and ab gives −8, so "ab" wins.
                if (candidateScore + score[end] > score[pos]) {
                    score[pos] = candidateScore + score[end]
                    back[pos] = end
                }
            }
        }

        val words = ArrayList<String>()
        var pos = 0
        // Every back pointer is greater than its position, so the walk moves forward and ends at
        // n.
        while (pos < n) {
            val next = back[pos]
            words.add(text.substring(pos, next))
            pos = next
        }
        return words
    }

    /**
     * A word found only in the lexicon scores unseenWordScore+2, which beats two unknown
     * characters. Without word data it scores 0 against −1 per character, so longer lexicon
     * matches are preferred.
     */
    private fun wordScore(unseenWordScore: Double, word: String): Double? {
        wordScores[word]?.let { return it }
        if (word !in lexicon) return null
        return if (wordScores.isEmpty()) 0.0 else unseenWordScore + 2
    }

    private fun convertSyllable(syllable: String): String = toSyllable(syllable)

    companion object {

        // Loads both bundled resources through Phonemizer.readResource and sets the fallback
        // before returning.
        fun create(fallback: ((String) -> String)?): PinyinConverter {
            val converter = PinyinConverter(
                Phonemizer.readResource("zh_pinyin.tsv.deflate"),
                Phonemizer.readResource("zh_words.tsv.deflate"),
            )
            converter.setFallback(fallback)
            return converter
        }

        // Checks single UTF-16 chars, so a character made of a surrogate pair never counts as
        // Hanzi.
        fun isHanzi(c: Char): Boolean =
            c.code in 0x3400..0x9fff || c.code in 0xf900..0xfaff

        // Converts a numbered-tone pinyin syllable to IPA with tone arrows.
        fun toSyllable(syllableInput: String): String {
            // "v" and "u:" are both accepted as spellings of ü.
            val syllable = syllableInput.lowercase()
                .replace("v", "ü")
                .replace("u:", "ü")

            var tone = ""
            var v = syllable
            // A trailing digit from 1 to 5 becomes the tone, with 5 giving no arrow; a syllable
            // without a digit is read toneless.
            syllable.lastOrNull()?.let { last ->
                val toneMark = toneMarks[last]
                if (toneMark != null) {
                    tone = toneMark
                    v = syllable.dropLast(1)
                }
            }

            if (v.isEmpty()) return ""

            // Whole-syllable exceptions are checked before initials, so a lone "o" becomes "ɔ"
            // while "bo" goes through finalPairs and becomes "pwo". In both cases "0" marks where
            // the arrow goes, as in "er2" → "ɚ↗".
            specialFinals[v]?.let { return it.replace("0", tone) }

            var ref = ""
            var rest = v
            when {
                // Rewrites y-spellings as i or ü finals: "yu3" → "ü" → "y↓", "yan" → "ian", "you"
                // → "iou".
                v.startsWith("y") -> {
                    val nxt = v.drop(1)
                    rest = when (nxt) {
                        "i", "in", "ing" -> nxt
                        "u", "ue", "un", "uan" -> "ü${nxt.drop(1)}"
                        "ou" -> "iou"
                        "ong" -> "iong"
                        else -> if (nxt.startsWith("i")) nxt else "i$nxt"
                    }
                }
                // Rewrites w-spellings as u finals: "wo" → "uo", "wei" → "uei".
                v.startsWith("w") -> {
                    val nxt = v.drop(1)
                    rest = when (nxt) {
                        "u" -> "u"
                        "ei" -> "uei"
                        "en" -> "uen"
                        "eng" -> "ueng"
                        else -> "u$nxt"
                    }
                }
                else -> {
                    // Returns the first prefix match, which is why "zh", "ch" and "sh" are listed
                    // before "z", "c" and "s". With no initial, ref stays empty and the whole
                    // syllable is the final.
                    val match = initialPairs.firstOrNull { v.startsWith(it.first) }
                    if (match != null) {
                        val (grapheme, xphRep) = match
                        ref = xphRep
                        rest = v.drop(grapheme.length)
                        // After j, q and x, a written u stands for ü, so "xue" → "üe" → "ɕɥe".
                        if (grapheme in setOf("j", "q", "x") && rest.startsWith("u")) {
                            rest = "ü${rest.drop(1)}"
                        }
                        // Expands abbreviated finals: "liu" → "iou", "gui" → "uei", "lun" → "uen".
                        rest = when (rest) {
                            "iu" -> "iou"
                            "ui" -> "uei"
                            "un" -> "uen"
                            else -> rest
                        }
                        // "i" after these initials becomes ɨ, so "shi4" → "ʂɨ↘".
                        if (rest == "i" && grapheme in retroflexInitials) {
                            return ref + "ɨ" + tone
                        }
                    }
                }
            }

            // An unknown final returns the initial alone, without a tone. Otherwise the tone goes
            // where "0" sits, for example "man4" → "ma↘n" and "hao3" → "xau↓".
            val ending = finalPairs[rest] ?: return ref
            return ref + ending.replace("0", tone)
        }

        // Order matters, because toSyllable takes the first entry whose grapheme prefixes the
        // syllable.
        private val initialPairs: List<Pair<String, String>> = listOf(
            "zh"  to "\uab67",
            "ch"  to "\uab67ʰ",
            "sh"  to "ʂ",
            "b"   to "p",
            "p"   to "pʰ",
            "m"   to "m",
            "f"   to "f",
            "d"   to "t",
            "t"   to "tʰ",
            "n"   to "n",
            "l"   to "l",
            "g"   to "k",
            "k"   to "kʰ",
            "h"   to "x",
            "j"   to "ʨ",
            "q"   to "ʨʰ",
            "x"   to "ɕ",
            "r"   to "ɻ",
            "z"   to "ʦ",
            "c"   to "ʦʰ",
            "s"   to "s",
        )

        // Finals in IPA, with "0" marking where the tone arrow is inserted.
        private val finalPairs: Map<String, String> = mapOf(
            "a" to "a0", "ai" to "ai0", "an" to "a0n", "ang" to "a0ŋ", "ao" to "au0",
            "e" to "ɤ0", "ei" to "ei0", "en" to "ə0n", "eng" to "ə0ŋ",
            "i" to "i0", "ia" to "ja0", "ian" to "jɛ0n", "iang" to "ja0ŋ", "iao" to "jau0",
            "ie" to "je0", "in" to "i0n", "iou" to "jou0", "ing" to "i0ŋ", "iong" to "jʊ0ŋ",
            "ong" to "ʊ0ŋ",
            "ou" to "ou0",
            "u" to "u0",
            "uei" to "wei0", "ua" to "wa0", "uai" to "wai0", "uan" to "wa0n", "uen" to "wə0n",
            "uang" to "wa0ŋ", "ueng" to "wə0ŋ", "uo" to "wo0", "o" to "wo0",
            "ü" to "y0", "üe" to "ɥe0", "üan" to "ɥɛ0n", "ün" to "y0n",
            "io" to "jɔ0",
        )

        private val specialFinals: Map<String, String> = mapOf(
            "er" to "ɚ0", "o" to "ɔ0", "io" to "jɔ0", "ê" to "ɛ0",
            "hm" to "hm0", "hng" to "hŋ0",
            "m" to "m0", "n" to "n0", "ng" to "ŋ0",
        )

        private val toneMarks: Map<Char, String> = mapOf(
            '1' to "→", '2' to "↗", '3' to "↓", '4' to "↘", '5' to "",
        )

        private val retroflexInitials: Set<String> = setOf(
            "zh", "ch", "sh", "r", "z", "c", "s",
        )

        // Applied in list order with plain string replacement; "……" is replaced as a pair, and the
        // extra spaces are collapsed later by toPinyin.
        private val punctuationPairs: List<Pair<String, String>> = listOf(
            "、" to ", ", "，" to ", ",
            "。" to ". ", "．" to ". ",
            "！" to "! ",
            "：" to ": ",
            "；" to "; ",
            "？" to "? ",
            "«" to " “", "»" to "” ",
            "《" to " “", "》" to "” ",
            "「" to " “", "」" to "” ",
            "『" to " “", "』" to "” ",
            "【" to " “", "】" to "” ",
            "（" to " (", "）" to ") ",
            "……" to "… ",
            "——" to "— ",
            "～" to " ",
        )

        fun normalizePunctuation(text: String): String {
            var out = text
            for ((from, to) in punctuationPairs) {
                out = out.replace(from, to)
            }
            return out
        }

        private fun isAsciiDigit(c: Char): Boolean = c in '0'..'9'

        // Is true for a comma followed by exactly three digits, so "1,234" groups but "1,23" and
        // "1,2345" do not.
        private fun isGroupSeparator(text: String, at: Int): Boolean =
            text[at] == ',' && at + 3 < text.length && (1..3).all { isAsciiDigit(text[at + it]) } &&
                (at + 4 >= text.length || !isAsciiDigit(text[at + 4]))

        fun convertNumbers(text: String): String {
            val sb = StringBuilder()
            var i = 0
            while (i < text.length) {
                if (!isAsciiDigit(text[i])) {
                    sb.append(text[i])
                    i++
                    continue
                }
                var len = 0
                // Counts digits and valid separators, and the commas are then removed, so "12,345"
                // → "12345".
                while (i + len < text.length && (isAsciiDigit(text[i + len]) || isGroupSeparator(text, i + len))) len++
                val token = text.substring(i, i + len).replace(",", "")
                i += len

                var dec = ""
                // A dot counts as a decimal point only when a digit follows, so "3." keeps its
                // dot.
                if (i + 1 < text.length && text[i] == '.' && isAsciiDigit(text[i + 1])) {
                    i++
                    var declen = 0
                    while (i + declen < text.length && isAsciiDigit(text[i + declen])) declen++
                    dec = text.substring(i, i + declen)
                    i += declen
                }

                // Exactly four digits before 年 are read digit by digit, so "1234年" → "一二三四年".
                var token2word = if (
                    dec.isEmpty() && i < text.length && text[i] == '年' && token.length == 4
                ) {
                    digitsToChinese(token)
                } else if (token.length > 12 || (token.length > 1 && token.startsWith("0"))) {
                    digitsToChinese(token)
                } else {
                    numberToChinese(token.toLongOrNull() ?: 0)
                }

                if (dec.isNotEmpty()) {
                    // For example, "3.14" → "三点一四".
                    token2word += "点" + digitsToChinese(dec)
                }

                // A following percent sign becomes a 百分之 prefix, so "50%" → "百分之五十".
                if (i < text.length && (text[i] == '%' || text[i] == '\uff05')) {
                    token2word = "百分之$token2word"
                    i++
                }

                sb.append(token2word)
            }
            return sb.toString()
        }

        private fun digitsToChinese(digits: String): String =
            digits.map { "零一二三四五六七八九"[it - '0'] }.joinToString("")

        fun numberToChinese(number: Long): String {
            if (number == 0L) return "零"
            // Splits the number into base-10000 sections, lowest first, which take the units
            // nothing, 万 and 亿.
            val sections = ArrayList<Int>()
            var remaining = number
            while (remaining > 0) {
                sections.add((remaining % 10000).toInt())
                remaining /= 10000
            }
            val units = listOf("", "万", "亿")
            val result = StringBuilder()
            for (idx in sections.indices.reversed()) {
                val section = sections[idx]
                if (section == 0) continue
                // A lower section under 1000 needs a 零, so 10005 → "一万零五". Zero sections are
                // skipped, so 100000000 → "一亿".
                if (result.isNotEmpty() && section < 1000) {
                    result.append("零")
                }
                result.append(fourDigitToChinese(section))
                        .append(if (idx in units.indices) units[idx] else "")
            }
            var word = result.toString()
            // Only a leading "一十" is shortened, so 15 → "十五" while 115 stays "一百一十五".
            if (word.startsWith("一十")) word = word.substring(1)
            return word
        }

        private fun fourDigitToChinese(number: Int): String {
            val units = listOf("千", "百", "十", "")
            val digits = listOf(number / 1000, (number / 100) % 10, (number / 10) % 10, number % 10)
            val sb = StringBuilder()
            var pendingZero = false
            for ((idx, digit) in digits.withIndex()) {
                if (digit == 0) {
                    // pendingZero becomes true only after some digit has been written, so leading
                    // zeros vanish, a run of inner zeros gives one 零, and trailing zeros give
                    // nothing: 1050 → "一千零五十".
                    pendingZero = sb.isNotEmpty()
                } else {
                    if (pendingZero) {
                        sb.append("零")
                        pendingZero = false
                    }
                    sb.append("零一二三四五六七八九"[digit]).append(units[idx])
                }
            }
            return sb.toString()
        }
    }
}
