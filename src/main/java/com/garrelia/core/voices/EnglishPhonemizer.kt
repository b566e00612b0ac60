/*
 * Converts one English word into a phoneme string by spelling rules, and reads input made only of
 * numerals digit by digit. phonemize cleans the text, tokenize walks the letters left to right and
 * builds Segment objects from the rule tables in the companion object, and applyStress then marks
 * one vowel with ˈ and turns unstressed reducible vowels into ə. applyStress has to run after
 * tokenize because it edits that same Segment list in place before the texts are joined. The
 * tables are fixed and shared by every instance, so nothing is kept between calls.
 */
package com.garrelia.core.voices

class EnglishPhonemizer {

    fun phonemize(input: String): String {
        // Lowercases the input and drops everything but letters and numeric characters, so spaces
        // and punctuation vanish and "hello world" is read as the single word "helloworld".
        val clean = input.lowercase().filter { it.isLetter() || isNumber(it) }
        if (clean.isEmpty()) return ""
        // Each character is read on its own; Character.digit gives -1 for numerals it cannot read
        // as 0..9, and takeIf drops those, so "42" yields "fˈɔɹ tˈu".
        if (clean.all { isNumber(it) }) return clean.mapNotNull { Character.digit(it, 10).takeIf { d -> d in 0..9 } }
            .joinToString(" ") { numberWords[it] }
        // Example: "paper" tokenizes to p, A, p, əɹ, and stress then gives pˈApəɹ.
        return tokenize(clean.toCharArray()).also { applyStress(it, clean) }
            .joinToString("") { it.text }
    }

    /**
     * 'y' is not counted here, so it acts as a consonant in every neighbour check.
     */
    private fun Char.isVowel() = this in "aeiou"

    /**
     * text is mutable because applyStress adds ˈ or swaps in ə; vowel marks a syllable nucleus,
     * reducible lets it become ə when unstressed, and unstressable keeps suffix and syllabic-l
     * chunks from taking primary stress.
     */
    private class Segment(
        var text: String,
        val vowel: Boolean,
        val reducible: Boolean = false,
        val unstressable: Boolean = false,
    )

    /**
     * At each position the rules are tried in a fixed order: whole-remainder suffix, final
     * consonant+le, vowel team, consonant cluster, silent initial letter, final e, single vowel,
     * then single consonant. The first one that applies emits its segments and advances i, and the
     * two ending rules stop the scan.
     */
    private fun tokenize(cs: CharArray): List<Segment> {
        val out = mutableListOf<Segment>()
        var i = 0
        val n = cs.size
        /**
         * Example: "make" sets this (k before the final e), while "table" does not, because b-l-e
         * is left to the consonant+le rule; n > 2 keeps cs[n - 3] in range.
         */
        val magicE = n > 2 && cs[n - 1] == 'e' && !cs[n - 2].isVowel() && (cs[n - 2] != 'l' || cs[n - 3].isVowel())
        while (i < n) {
            // A matching ending closes the word.
            if (i > 0) {
                // The suffix must equal the whole rest of the word, so the earliest matching
                // position wins: in "nation" it is "tion" at i = 2, after a has already become A.
                val suffix = String(cs, i, n - i)
                val rule = suffixRules.firstOrNull { it.first == suffix }
                if (rule != null) {
                    out.add(Segment(rule.second, true, unstressable = true))
                    break
                }
            }
            // Consonant + "le" ending becomes a syllabic /ᵊl/ (not at word start).
            if (i == n - 3 && !cs[i].isVowel() && cs[i + 1] == 'l' && cs[i + 2] == 'e' && i > 0) {
                // Here c and g are always hard, as in "uncle" and "eagle"; letters missing from
                // the consonant table are copied as they are.
                out.add(Segment(when (cs[i]) { 'c' -> "k"; 'g' -> "ɡ"; else -> consonants[cs[i]] ?: "${cs[i]}" }, false))
                out.add(Segment("ᵊl", true, unstressable = true))
                break
            }
            // List order makes longer teams win, so "eigh" is taken before "ei".
            val digraph = vowelDigraphRules.firstOrNull { cs.matchesAt(n, it.first, i) }
            if (digraph != null) {
                out.add(Segment(digraph.second, true))
                i += digraph.first.length
                continue
            }
            val cons = doubleLetterRules.firstOrNull { cs.matchesAt(n, it.first, i) }
            if (cons != null) {
                val (pattern, rep) = cons
                val word = String(cs)
                // Initial "th" is voiced only when the whole word is listed ("the" but not
                // "thin"), initial "gh" reads ɡ, and "ng" before e becomes nʤ, as in "change".
                val r = when {
                    pattern == "th" && i == 0 && word in exceptionWords -> "ð"
                    pattern == "gh" && i == 0 -> "ɡ"
                    pattern == "ng" && i + 2 < n && cs[i + 2] == 'e' -> "nʤ"
                    else -> rep
                }
                // A cluster with an empty sound, "gh" away from the word start, is consumed
                // without adding a segment.
                if (r.isNotEmpty()) out.add(Segment(r, false))
                i += pattern.length
                continue
            }
            // Silent letters at word start
            val c = cs[i]
            // Initial kn, wr, gn and ps skip their first letter, so "knit" is read from the n.
            if (i == 0 && n > 1 && (
                    c == 'k' && cs[1] == 'n' || c == 'w' && cs[1] == 'r' ||
                        c == 'g' && cs[1] == 'n' || c == 'p' && cs[1] == 's')
            ) {
                i++
                continue
            }
            // A final e is silent after magic-e, and in a two-letter word such as "me" it becomes
            // i; a lone "e" falls through to the vowel rules.
            if (c == 'e' && i == n - 1 && (magicE || (n <= 2 && i > 0))) {
                if (n <= 2) out.add(Segment("i", true))
                i++
                continue
            }
            val lax = laxVowels[c]
            // 'y' is a vowel after a consonant inside the word, or at the word's end.
            if (lax != null && (c != 'y' || (i > 0 && i < n - 1 && !cs[i - 1].isVowel()) ||
                    (c == 'y' && i == n - 1))
            ) {
                // Reached only when the whole word is "y"; any other initial y fails the check
                // above and the consonant switch turns it into j.
                if (c == 'y' && i == 0) {
                    out.add(Segment("j", false)); i++; continue
                }
                // Long vowel by magic-e or in an open syllable.
                val magicLong = magicE && i == n - 3 && !cs[i + 1].isVowel()
                // Open means the vowel is word-final or followed by a consonant other than x and
                // then a vowel: "paper" qualifies at a, "taxi" does not.
                val openSyllableLong =
                    i + 1 == n || (i + 2 < n && !cs[i + 1].isVowel() &&
                        cs[i + 2].isVowel() && cs[i + 1] != 'x')
                val y = c == 'y' && i == n - 1
                // Open-syllable lengthening skips e, words of three letters or fewer and a
                // word-initial vowel, so "go" falls through to the final-o case and gives O.
                val vowelTeamLong = openSyllableLong && c != 'e' && n > 3 && i > 0
                out.add(
                    when {
                        y -> Segment(if (n <= 3) "I" else "i", true)
                        magicLong -> Segment(if (c == 'u') "ju" else stressedVowels[c] ?: lax, true)
                        // An open-syllable 'u' reads /u/, a magic-e 'u' reads /ju/.
                        vowelTeamLong -> Segment(if (c == 'u') "u" else stressedVowels[c] ?: lax, true)
                        c == 'o' && i == n - 1 -> Segment("O", true)
                        // Unstressed lax vowels other than 'i'/'y' reduce to schwa.
                        else -> Segment(lax, true, reducible = c != 'i' && c != 'y')
                    },
                )
                i++
                continue
            }
            // Whatever reaches this point is a single consonant, or a y used as a consonant.
            when (c) {
                'c' -> {
                    // A c is soft before e, i or y: "city" gives s, "cat" gives k.
                    val t = if (i + 1 < n && cs[i + 1] in "eiy") "s" else "k"
                    out.add(Segment(t, false))
                }
                'g' -> {
                    // Soft g before e/i/y, except at word start.
                    val soft = i + 1 < n && cs[i + 1] in "eiy" && i > 0
                    // Word-initial g stays hard even before e, i or y, so "gift" keeps ɡ.
                    out.add(Segment(if (soft) "ʤ" else "ɡ", false))
                }
                'q' -> {
                    out.add(Segment("k", false))
                }
                's' -> {
                    val intervocalic = i > 0 && i + 1 < n && cs[i - 1].isVowel() && cs[i + 1].isVowel()
                    // An s becomes z between vowels, or at the word end after any letter but p, t,
                    // k or f: "dogs" ends in z, "cats" in s.
                    val finalVoiced = i == n - 1 && i > 0 && cs[i - 1] !in "ptkf"
                    out.add(Segment(if (intervocalic || finalVoiced) "z" else "s", false))
                }
                'x' -> out.add(Segment(if (i == 0) "z" else "ks", false))
                'y' -> out.add(Segment("j", false))
                else -> consonants[c]?.let { out.add(Segment(it, false)) }
            }
            i++
        }
        return out
    }

    /**
     * The bounds check against end keeps the pattern inside the word; the result is true only when
     * every character matches.
     */
    private fun CharArray.matchesAt(end: Int, s: String, start: Int): Boolean {
        if (start + s.length > end) return false
        for (k in s.indices) if (this[start + k] != s[k]) return false
        return true
    }

    /**
     * Candidates are vowel segments that are not unstressable. If there are none, the first vowel
     * of any kind takes the mark, so "sly" becomes sˈli.
     */
    private fun applyStress(segs: List<Segment>, word: String) {
        val idx = segs.indices.filter { segs[it].vowel && !segs[it].unstressable }
        if (idx.isEmpty()) {
            val first = segs.indexOfFirst { it.vowel }
            if (first >= 0) segs[first].text = "ˈ" + segs[first].text
            return
        }
        // Stress goes to the first candidate unless the word starts with a listed prefix and is
        // more than three letters longer than it. Example: "return" stresses ɜɹ. Since "a" and "e"
        // are listed, a word of five letters or more that starts with either letter and has two
        // candidates also shifts.
        var primary = idx[0]
        if (idx.size >= 2 &&
            prefixes.any { word.startsWith(it) && word.length > it.length + 3 }
        ) primary = idx[1]

        // Every other reducible candidate becomes ə, so "return" yields ɹətˈɜɹn; i, y and long
        // vowels keep their sound.
        for (k in idx) if (k != primary && segs[k].reducible) segs[k].text = "ə"
        segs[primary].text = "ˈ" + segs[primary].text
    }

    companion object {

        // Word endings, matched against the whole rest of the word.
        private val suffixRules: List<Pair<String, String>> = listOf(
            "tion" to "ʃən",
            "sion" to "ʒən",
            "cian" to "ʃən",
            "cious" to "ʃəs",
            "tious" to "ʃəs",
            "geous" to "ʤəs",
            "ture" to "ʧəɹ",
            "sure" to "ʒəɹ",
            "ous" to "əs",
            "ible" to "ᵻbᵊl",
            "able" to "əbᵊl",
            "ism" to "ɪzəm",
            "ment" to "mənt",
            "ness" to "nəs",
            "less" to "ləs",
            "ful" to "fəl",
            "ly" to "li",
            "ity" to "ᵻɾi",
            "ology" to "ɑləʤi",
            "ize" to "Iz",
            "ise" to "Iz",
            "ate" to "At",
            "age" to "ᵻʤ",
            "ence" to "əns",
            "ance" to "əns",
            "ent" to "ənt",
            "ant" to "ənt",
            "er" to "əɹ",
            "or" to "əɹ",
            "ar" to "əɹ",
            "ey" to "i",
            "ie" to "i",
        )

        // Multi-char consonant clusters → phoneme. Matched before single
        // letters so "ch" = tʃ, "th" = θ (ð in function words), etc.
        private val doubleLetterRules: List<Pair<String, String>> = listOf(
            "tch" to "ʧ",
            "sch" to "sk",
            "dge" to "ʤ",
            "ch" to "ʧ",
            "sh" to "ʃ",
            "th" to "θ",
            "ph" to "f",
            "wh" to "w",
            "ck" to "k",
            "qu" to "kw",
            "dg" to "ʤ",
            "gh" to "",
            "ng" to "ŋ",
            "nk" to "ŋk",
            "zz" to "z",
            "ss" to "s",
            "ll" to "l",
            "ff" to "f",
            "tt" to "t",
            "pp" to "p",
            "bb" to "b",
            "dd" to "d",
            "gg" to "ɡ",
            "mm" to "m",
            "nn" to "n",
            "rr" to "ɹ",
            "cc" to "k",
        )

        // Vowel teams, longer ones first (+ trailing r-coloring).
        private val vowelDigraphRules: List<Pair<String, String>> = listOf(
            "eigh" to "A",
            "igh" to "I",
            "augh" to "ɔ",
            "ough" to "O",
            "air" to "ɛɹ",
            "are" to "ɛɹ",
            "ear" to "ɪɹ",
            "eer" to "ɪɹ",
            "ire" to "Iɹ",
            "ore" to "ɔɹ",
            "ure" to "jʊɹ",
            "our" to "Wɹ",
            "oor" to "ɔɹ",
            "ar" to "ɑɹ",
            "or" to "ɔɹ",
            "er" to "ɜɹ",
            "ir" to "ɜɹ",
            "ur" to "ɜɹ",
            "ee" to "i",
            "ea" to "i",
            "ai" to "A",
            "ay" to "A",
            "ei" to "A",
            "ey" to "A",
            "oa" to "O",
            "oe" to "O",
            "oo" to "u",
            "ou" to "W",
            "ow" to "W",
            "oi" to "Y",
            "oy" to "Y",
            "au" to "ɔ",
            "aw" to "ɔ",
            "ew" to "u",
            "ue" to "u",
            "ui" to "u",
            "eu" to "ju",
            "ie" to "i",
        )

        /**
         * Long-vowel symbols used by the magic-e and open-syllable cases; there u is replaced by
         * ju or u instead.
         */
        private val stressedVowels =
            mapOf('a' to "A", 'e' to "i", 'i' to "I", 'o' to "O", 'u' to "u", 'y' to "I")

        // Short/lax vowels when closed (CVC, V-CC): cat/bed/sit/hot/but.
        private val laxVowels =
            mapOf('a' to "æ", 'e' to "ɛ", 'i' to "ɪ", 'o' to "ɑ", 'u' to "ʌ", 'y' to "ɪ")

        /**
         * c, g, q, s, x and y have their own cases in tokenize, and in the main switch any letter
         * or digit not listed here emits nothing.
         */
        private val consonants = mapOf(
            'b' to "b", 'd' to "d", 'f' to "f", 'h' to "h", 'j' to "ʤ",
            'k' to "k", 'l' to "l", 'm' to "m", 'n' to "n", 'p' to "p",
            'r' to "ɹ", 't' to "t", 'v' to "v", 'w' to "w", 'z' to "z",
        )

        // Words whose initial 'th' is the voiced fricative /ð/.
        private val exceptionWords = setOf(
            "the", "this", "that", "they", "them", "then", "there",
            "those", "these", "though", "thus",
        )

        // Prefixes after which the primary stress moves to the second vowel.
        private val prefixes = listOf(
            "be", "de", "re", "pre", "ex", "con", "com", "dis",
            "mis", "a", "e", "per", "pro",
        )

        /**
         * Indexed by digit value 0..9, with stress already marked because the digit path skips
         * applyStress.
         */
        private val numberWords = listOf(
            "zˈiɹO", "wˈʌn", "tˈu", "θɹˈi", "fˈɔɹ", "fˈIv",
            "sˈɪks", "sˈɛvən", "ˈAt", "nˈIn",
        )

        // Decimal digits, letter numbers and other numeric characters.
        fun isNumber(c: Char): Boolean {
            // getType returns an Int while the category constants are Bytes, so the value is
            // narrowed before the comparison.
            val type = Character.getType(c).toByte()
            return type == Character.DECIMAL_DIGIT_NUMBER || type == Character.LETTER_NUMBER ||
                type == Character.OTHER_NUMBER
        }
    }
}
