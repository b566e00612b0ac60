/*
 * Converts English text to IPA phoneme strings. The constructor inflates a raw-deflate lexicon
 * into a map from word to pronunciation. phonemizeDetailed tokenizes the text, then walks the
 * tokens from last to first, so each word's lookup can see the stress of the word that follows it.
 * lookupWord tries these sources in order: overrides, numerals, context-dependent function words,
 * lexicon entries with inflections stripped, the optional G2P model, compound splitting, spelling
 * letter by letter, and the rule-based fallback. Companion helpers load resources and adjust
 * suffix and stress markers in IPA strings.
 */
package com.garrelia.core.voices

import java.io.ByteArrayOutputStream
import java.text.Normalizer
import java.util.zip.Inflater

/**
 * English phonemizer: words are looked up in a pronunciation lexicon, then
 * passed to an optional [G2pModel] G2P model, split as compounds, spelled
 * out, or handed to the rule-based [EnglishPhonemizer].
 */
class Phonemizer(
    bytes: ByteArray,
    private var g2pModel: G2pModel?,
) {
    /**
     * A pronunciation is either one IPA string or a map of IPA strings keyed by tag, which
     * lookupEntry resolves.
     */
    private sealed class Pronunciation {
        class Literal(val phonemes: String) : Pronunciation()
        /** Keyed by POS tag; "DEFAULT" is the fallback; an empty pronunciation is stored as null. */
        class Tagged(val byTag: Map<String, String?>) : Pronunciation()
    }

    /**
     * Pairs a pronunciation with the flag that splitCompound checks before it accepts a short
     * compound part.
     */
    private class LexiconEntry(
        val pronunciation: Pronunciation,
        /** Third lexicon column; when set, the entry may be a compound part shorter than four letters. */
        val isVariant: Boolean,
    )

    /**
     * Keys are the exact first-column words, case included; a later row for the same word replaces
     * the earlier one.
     */
    private val lexicon = HashMap<String, LexiconEntry>(260_000)
    /**
     * Consulted first by lookupWord, by exact key and then by lowercase key; a hit is reported as
     * found.
     */
    private val overrides = HashMap<String, String>()
    /**
     * Rule-based phonemizer used for all-digit words and as the last fallback in lookupWord.
     */
    private val letterToSound = EnglishPhonemizer()

    /**
     * Each line is tab-separated into word, pronunciation and flag columns; blank lines and rows
     * with fewer than three columns are skipped.
     */
    init {
        val text = String(inflate(bytes), Charsets.UTF_8)
        for (line in text.split('\n')) {
            if (line.isEmpty()) continue
            val row = line.split('\t')
            if (row.size < 3) continue
            val raw = row[1]
            // A column containing '=' is parsed as tag=ipa pairs separated by ';'. For example
            // "NOUN=abc;VERB=" gives NOUN→abc and VERB→null. Pieces without '=' are dropped, and a
            // repeated tag keeps its last value.
            val pron: Pronunciation = if (raw.contains('=')) {
                val byTag = HashMap<String, String?>()
                for (part in raw.split(';')) {
                    if (part.isEmpty()) continue
                    val idx = part.indexOf('=')
                    if (idx < 0) continue
                    val ipa = part.substring(idx + 1)
                    byTag[part.substring(0, idx)] = ipa.ifEmpty { null }
                }
                Pronunciation.Tagged(byTag)
            } else {
                Pronunciation.Literal(raw)
            }
            lexicon[row[0]] = LexiconEntry(pron, row[2] == "")
        }
    }

    /**
     * Phonemize [text] to an IPA string: word phonemes separated by spaces,
     * with punctuation inline.
     */
    fun phonemize(text: String): String = phonemizeDetailed(text).phonemes

    class PhonemeResult(
        /** IPA string. */
        val phonemes: String,
        /** Words that were not found in the lexicon, in input order. */
        val unknownWords: List<String>,
    )

    /**
     * Works right to left, so that the context of the following word is already known when each
     * word is looked up; parts are stored by index and joined in text order afterwards.
     */
    fun phonemizeDetailed(text: String): PhonemeResult {
        val tokens = tokenize(text)
        var remainingWords = tokens.filterIsInstance<Token.Word>().size
        /**
         * Indexed like tokens, so the reversed walk can fill each slot in place.
         */
        val parts = Array(tokens.size) { "" }
        val unknown = ArrayList<String>()
        /**
         * Null until a word has been seen since the end of the text or since the last non-quote
         * punctuation. Otherwise it is true when the following word's first vowel-or-diacritic
         * character is a vowel, and false when it is a diacritic.
         */
        var previousStressVowel: Boolean? = null
        /**
         * Only the "used" case in lookupFunctionWord reads this flag.
         */
        var previousKeepsContext = false
        for (index in tokens.indices.reversed()) {
            when (val token = tokens[index]) {
                is Token.Space -> parts[index] = " "
                is Token.Punctuation -> {
                    parts[index] = token.symbol
                    // Quote marks keep the context, but any other punctuation makes the preceding
                    // word look clause-final to lookupWord.
                    if (token.symbol !in quoteStrings) previousStressVowel = null
                }
                is Token.Word -> {
                    remainingWords--
                    val (ipa, betterGuess) = lookupWord(
                        token.word, null, previousStressVowel, previousKeepsContext,
                    )
                    // A word that was guessed rather than found is recorded here; since the walk
                    // runs backwards, the list is reversed at the end.
                    if (!betterGuess) unknown += token.word
                    parts[index] = ipa
                    // Ipa with neither kind of character, such as an empty result, leaves the
                    // context from the previous word unchanged.
                    val stress = ipa.firstOrNull { it in vowelChars || it in diacriticChars }
                    if (stress != null) previousStressVowel = stress in vowelChars
                    previousKeepsContext = token.word == "" || token.word == ""
                }
            }
        }
        var result = parts.joinToString("")
            .replace("", "")
            .replace("", "")
        // Collapses runs of spaces; a single pass could leave some behind.
        while ("  " in result) result = result.replace("  ", " ")
        /**
         * Leading and trailing spaces from Space tokens are trimmed, and the unknown list is put
         * back into input order.
         */
        return PhonemeResult(result.trim(' '), unknown.reversed())
    }

    /**
     * Works in one pass over NFC-normalized text. Characters that are neither word characters,
     * whitespace nor listed punctuation are dropped, but they still end the current word.
     */
    fun tokenize(text: String): List<Token> {
        val normalized = Normalizer.normalize(text, Normalizer.Form.NFC)
        val tokens = ArrayList<Token>()
        val builder = StringBuilder()
        for (ch in normalized) {
            // A hyphen or combining mark joins only a word already in progress, so a leading
            // hyphen is never part of a word.
            val inWord = ch.isLetter() || EnglishPhonemizer.isNumber(ch) || ch in apostrophes ||
                (ch == '-' && builder.isNotEmpty()) || (ch.isCombiningMark() && builder.isNotEmpty())
            if (inWord) {
                builder.append(ch)
                continue
            }
            // Keeps the dot after a short all-letter word ending in a capital, such as an initial.
            if (ch == '.' && builder.isNotEmpty() && builder.length <= 3 &&
                builder.all { it.isLetter() } && builder.last().isUpperCase()
            ) {
                // For example "U.S." gives "U." and then "U.S". The second dot fails the
                // all-letter test, so it becomes punctuation, and lookupWord later drops the inner
                // dot to look up "US".
                builder.append(ch)
                continue
            }
            flushWord(builder, tokens)
            when {
                // Runs of whitespace give a single Space token, because Space is a singleton
                // compared by identity.
                ch.isWhitespace() -> if (tokens.lastOrNull() != Token.Space) tokens.add(Token.Space)
                // Parentheses are emitted as commas, so they reset stress context like other
                // punctuation.
                ch in punctuation -> tokens.add(
                    Token.Punctuation(if (ch == '(' || ch == ')') "," else ch.toString()),
                )
                ch == '\u2013' -> tokens.add(Token.Punctuation(""))
            }
        }
        // Flushes a word that runs to the end of the text.
        flushWord(builder, tokens)
        return tokens
    }

    /**
     * Returns the IPA together with a flag that is true only when the result came from overrides,
     * function-word rules or the lexicon; guesses return false.
     */
    fun lookupWord(
        word: String,
        pos: String?,
        previousStressVowel: Boolean?,
        keepsContext: Boolean,
    ): Pair<String, Boolean> {
        // Dots are dropped before lookup.
        val compact = if ('.' in word) word.replace(".", "") else word

        var override = overrides[compact]
        if (override == null) override = overrides[compact.lowercase()]
        if (override != null) return override to true

        // All-digit words go to the rule phonemizer and count as unknown.
        if (compact.all { EnglishPhonemizer.isNumber(it) }) {
            return letterToSound.phonemize(compact) to false
        }

        // Lowercase words get null, which keeps the lexicon stress. All-caps words of two or more
        // characters get 2.0, which forces a primary stress. Anything else gets 0.5: for example
        // "NASA" gets 2.0, while "Paris" and "I" get 0.5.
        val isLower = compact == compact.lowercase()
        val stress = when {
            isLower -> null
            compact == compact.uppercase() && compact.length > 1 -> 2.0
            else -> 0.5
        }

        lookupFunctionWord(compact, pos, previousStressVowel, keepsContext)?.let {
            return it to true
        }

        lookupInflected(compact, pos, stress, previousStressVowel)?.let {
            return it to true
        }

        val guessWord = compact.lowercase()
        val model = g2pModel
        // Short all-caps words are left for spelling below.
        if (model != null && !compact.run { length <= 4 && this == uppercase() }) {
            model.phonemize(guessWord)?.let { guessed ->
                return applyStress(guessed, stress) to false
            }
        }
        splitCompound(guessWord)?.let { return applyStress(it, stress) to false }

        // Short acronyms are spelled letter by letter.
        if (compact.length <= 4 && compact == compact.uppercase() && compact.length > 1) {
            spellOut(compact)?.let { return it to false }
        }
        // A short all-caps word whose spelling failed still reaches the model here before the
        // rules are used.
        val fallback = model?.phonemize(guessWord)
            ?: letterToSound.phonemize(guessWord)
        return applyStress(fallback, stress) to false
    }

    /**
     * Picks variants by context. Only the listed lowercase and capitalized spellings match, so
     * "THE" falls through to the lexicon, and null lets lookupWord continue.
     */
    private fun lookupFunctionWord(
        word: String, pos: String?, previousStressVowel: Boolean?, keepsContext: Boolean,
    ): String? = when (word) {
        "a", "A" -> if (pos == "NOUN") "" else ""
        "I" -> ""
        "an", "An" -> ""
        "the", "The" -> if (previousStressVowel == true) "" else ""
        "in", "In" -> if (previousStressVowel == null) "" else ""
        "to", "To" -> when (previousStressVowel) {
            // Uses the lexicon's literal entry when there is one, otherwise the built-in string.
            null -> lookupLiteral("") ?: ""
            false -> ""
            true -> ""
        }
        "am", "Am" -> if (previousStressVowel == null) lookupLiteral("") ?: "" else ""
        "used", "Used" -> if (keepsContext) {
            (lexicon["used"]?.pronunciation as? Pronunciation.Tagged)?.byTag?.get("")
        } else null
        else -> null
    }

    /**
     * Tagged entries give null, so callers fall back to their built-in strings.
     */
    private fun lookupLiteral(word: String): String? =
        (lexicon[word]?.pronunciation as? Pronunciation.Literal)?.phonemes

    /**
     * Checks the exact and lowercase keys only; unlike lookupEntry, it does not try the
     * capitalized form.
     */
    private fun hasEntry(word: String): Boolean =
        word in lexicon || word.lowercase() in lexicon

    /**
     * Tries the exact key first, then lowercase for all-caps input, then the lowercase or
     * capitalized form. For example "PARIS" can match a "Paris" entry.
     */
    private fun lookupEntry(
        word: String, pos: String?, stress: Double?, previousStressVowel: Boolean?,
    ): String? {
        var w = word
        var entry = lexicon[w]
        if (entry == null && w == w.uppercase()) {
            w = w.lowercase()
            entry = lexicon[w]
        }
        if (entry == null && w.length > 1) {
            val capitalized = w.substring(0, 1).uppercase() + w.substring(1).lowercase()
            entry = lexicon[w.lowercase()] ?: lexicon[capitalized]
        }
        val resolvedEntry = entry ?: return null
        val ipa = when (val pron = resolvedEntry.pronunciation) {
            is Pronunciation.Literal -> pron.phonemes
            is Pronunciation.Tagged -> when {
                // With no following context, a "None" tag takes precedence. Otherwise the order is
                // the exact POS tag, then the simplified tag, then DEFAULT.
                previousStressVowel == null && "None" in pron.byTag -> pron.byTag["None"]
                pos != null && pos in pron.byTag -> pron.byTag[pos]
                pos != null && simplifyPos(pos) in pron.byTag -> pron.byTag[simplifyPos(pos)]
                else -> pron.byTag["DEFAULT"]
            }
        }
        // A null pronunciation, from an empty pronunciation or a missing DEFAULT, is spelled out
        // for words of at most five letters; longer words give null.
        if (ipa == null) return if (word.length <= 5) spellOut(word.uppercase()) else null
        return applyStress(ipa, stress)
    }

    /**
     * Tries the whole word first and then strips endings. The suffix helpers get the lowercase
     * word and pass false as the context, so they never pick a "None" tag.
     */
    private fun lookupInflected(
        word: String, pos: String?, stress: Double?, previousStressVowel: Boolean?,
    ): String? {
        lookupEntry(word, pos, stress, previousStressVowel)?.let { return it }
        val lower = word.lowercase()

        // The first ending tries the stem with two letters replaced, then the plural rules on the
        // word without its last letter.
        if (lower.endsWith("")) {
            (
                lookupEntry(lower.dropLast(2) + "", pos, stress, previousStressVowel)
                    ?: lookupPlural(lower.dropLast(1), pos, stress)
                )?.let { return it }
        }
        // This ending looks up the stem without its last two letters and pluralizes its IPA.
        if (lower.endsWith("")) {
            lookupEntry(lower.dropLast(2), pos, stress, previousStressVowel)
                ?.let { return pluralize(it) }
        }
        // A trailing apostrophe is dropped and the remaining word is used as is.
        if (lower.endsWith("'")) {
            lookupEntry(lower.dropLast(1), pos, stress, previousStressVowel)
                ?.let { return it }
        }

        lookupPlural(lower, pos, stress)?.let { return it }
        lookupEdSuffix(lower, pos, stress)?.let { return it }
        // A null stress becomes 0.5 here, so a lowercase -ing form can still gain a stress marker.
        lookupIngSuffix(lower, pos, stress ?: 0.5)?.let { return it }

        // Short all-caps words are spelled letter by letter.
        if (word.length in 2..5 && word == word.uppercase()) {
            // Words of this form that contain digits or apostrophes give null instead of being
            // spelled out.
            return if (word.all { it.isLetter() }) spellOut(word) else null
        }
        return null
    }

    /**
     * Tries three stems in order: one letter dropped (not after "ss"), two letters dropped, or
     * three letters replaced. The IPA of the first stem that exists is pluralized.
     */
    private fun lookupPlural(word: String, pos: String?, stress: Double?): String? {
        if (word.length < 3 || !word.endsWith("")) return null
        val rootAndPos: String? = when {
            !word.endsWith("ss") && hasEntry(word.dropLast(1)) -> word.dropLast(1)
            (word.endsWith("") || (word.length > 4 && word.endsWith("") && !word.endsWith("")))
                && hasEntry(word.dropLast(2)) -> word.dropLast(2)
            word.length > 4 && word.endsWith("") && hasEntry(word.dropLast(3) + "") -> {
                word.dropLast(3) + ""
            }
            else -> null
        }
        val base = rootAndPos ?: return null
        return lookupEntry(base, pos, stress, false)?.let { pluralize(it) }
    }

    /**
     * Tries the stem candidates in order. The last case removes a doubled consonant; for example
     * "stopp" becomes "stop" through dropDoubledConsonant. The base must exist via hasEntry.
     */
    private fun lookupEdSuffix(word: String, pos: String?, stress: Double?): String? {
        if (word.length < 4 || !word.endsWith("")) return null
        val base: String = when {
            !word.endsWith("dd") && hasEntry(word.dropLast(1)) -> word.dropLast(1)
            word.length > 4 && word.endsWith("")
                && !word.endsWith("") && hasEntry(word.dropLast(2)) -> word.dropLast(2)
            word.length > 5 && word.endsWith("") && hasEntry(word.dropLast(3) + "") -> {
                word.dropLast(3) + ""
            }
            word.length > 5 && word.endsWith("") -> {
                val doubled = dropDoubledConsonant(word.dropLast(2))
                if (doubled != null && hasEntry(doubled)) doubled else return null
            }
            else -> return null
        }
        val ipa = lookupEntry(base, pos, stress, false) ?: return null
        // One ending swaps the last IPA symbol; the others go through addEdSuffix.
        return if (word.endsWith("")) ipa.dropLast(1) + "" else addEdSuffix(ipa)
    }

    /**
     * The stem is the word without its last three letters. It is tried as is, then with an added
     * ending, then without a doubled consonant.
     */
    private fun lookupIngSuffix(word: String, pos: String?, stress: Double?): String? {
        if (word.length < 5 || !word.endsWith("")) return null
        val stem = word.dropLast(3)
        val base: String = when {
            word.length > 5 && hasEntry(stem) -> stem
            hasEntry(stem + "") -> stem + ""
            word.length > 5 -> dropDoubledConsonant(stem)
                ?.takeIf { hasEntry(it) } ?: return null
            else -> return null
        }
        val ipa = lookupEntry(base, pos, stress, false) ?: return null
        // dropFinalT appends the suffix IPA and may first replace a final 't'.
        return dropFinalT(ipa)
    }

    /** Spells [word] letter by letter, or null when a letter has no plain entry. */
    private fun spellOut(word: String): String? {
        val pieces = ArrayList<String>()
        for (ch in word) {
            // Dots and other non-letters are skipped, so "U.S" is spelled as U and S.
            if (!ch.isLetter()) continue
            // Each letter needs a literal entry under its uppercase key; one missing letter makes
            // the whole spelling null.
            val letterPron = lexicon[ch.uppercase()]?.pronunciation as? Pronunciation.Literal
                ?: return null
            pieces.add(letterPron.phonemes)
        }
        if (pieces.isEmpty()) return null
        // Stress 0.0 turns any primary markers into secondary ones before the last one is
        // replaced.
        val stressed = applyStress(pieces.joinToString(""), 0.0)
        // The last secondary stress marker is replaced.
        val secondary = stressed.lastIndexOf('ˌ')
        return if (secondary < 0) {
            stressed
        } else {
            stressed.substring(0, secondary) + "" + stressed.substring(secondary + 1)
        }
    }

    /**
     * Needs at least six letters. Split points run from the longest left part down to three
     * letters, so each half has at least three. The first split whose halves are both lexicon keys
     * wins; a half under four letters must carry the variant flag.
     */
    private fun splitCompound(word: String): String? {
        if (word.length < 6) return null
        for (i in word.length - 3 downTo 3) {
            val left = word.substring(0, i)
            val right = word.substring(i)
            val leftEntry = lexicon[left]
            if (leftEntry == null || (!leftEntry.isVariant && left.length < 4)) continue
            val rightEntry = lexicon[right]
            if (rightEntry == null || (!rightEntry.isVariant && right.length < 4)) continue
            val leftIpa = lookupEntry(left, null, null, false) ?: continue
            val rightIpa = lookupEntry(right, null, null, false) ?: continue
            // Stress -1.0 on the right half drops its secondary markers and turns its primary into
            // secondary, so the left half keeps the main stress.
            return leftIpa + applyStress(rightIpa, -1.0)
        }
        return null
    }

    /** One element of a tokenized text: a word, a run of spacing, or a punctuation mark. */
    sealed class Token {
        /**
         * Curly apostrophes are already replaced by straight ones when the Word is created.
         */
        class Word(val word: String) : Token()
        /**
         * A singleton, which lets tokenize compare with != to avoid repeated spaces.
         */
        object Space : Token()
        class Punctuation(val symbol: String) : Token()
    }

    companion object {
        private val vowelChars = "".toSet()
        /**
         * Public accessor used by applyStress and moveStressMarks.
         */
        fun getVowelChars() = vowelChars
        private val diacriticChars = "".toSet()
        private val primaryVowelChars = "".toSet()
        private val punctuation = setOf(';', ':', ',', '.', '!', '?', '—', '…', '"', '“', '”', '(', ')')
        /**
         * Punctuation symbols in this set do not reset the stress context in phonemizeDetailed.
         */
        private val quoteStrings = setOf("\"", "", "", "'")
        private val apostrophes = setOf('\'', '‘', '’')
        // Words whose leading apostrophe belongs to the word.
        private val elisionWords = setOf("", "'cause", "", "", "")

        /**
         * Emits the word held in [builder] as tokens, trimming apostrophes used
         * as quotation marks, and clears the builder.
         */
        private fun flushWord(builder: StringBuilder, tokens: MutableList<Token>) {
            if (builder.isEmpty()) return
            var word = builder.toString()
            // Leading apostrophes are stripped one at a time unless the whole word is an elision
            // word, so "'cause" keeps its apostrophe.
            while (word.isNotEmpty() && word[0] in apostrophes) {
                if (word.lowercase() in elisionWords) break
                word = word.substring(1)
            }
            // Trailing apostrophes are stripped unless the word ends in one of the kept endings.
            while (word.isNotEmpty() && word[word.lastIndex] in apostrophes) {
                val lower = word.lowercase()
                if (lower.endsWith("") || lower.endsWith("")) break
                word = word.dropLast(1)
            }
            if (word.isNotEmpty()) {
                // Hyphenated words become separate Word tokens joined by Space, and empty pieces
                // are dropped. For example "well--known" gives well, Space, known.
                val parts = word.split('-').filter { it.isNotEmpty() }
                for (index in parts.indices) {
                    if (index > 0) tokens.add(Token.Space)
                    tokens.add(
                        Token.Word(
                            parts[index]
                                .replace('’', '\'')
                                .replace('‘', '\''),
                        ),
                    )
                }
            }
            // The builder is reused by tokenize, so it must be emptied here.
            builder.setLength(0)
        }

        /**
         * Covers the Unicode mark categories Mn, Mc and Me, so accents that NFC cannot compose
         * stay inside the word.
         */
        private fun Char.isCombiningMark(): Boolean = when (Character.getType(this)) {
            Character.NON_SPACING_MARK.toInt(),
            Character.COMBINING_SPACING_MARK.toInt(),
            Character.ENCLOSING_MARK.toInt(),
            -> true
            else -> false
        }

        /** Loads the lexicon and the optional G2P model from resources. */
        fun loadPhonemizer(): Phonemizer {
            val lexicon = readResource("en_us_lexicon.tsv.deflate")
            // The G2P model is optional; without it the rule-based phonemizer is used.
            val g2pModel = runCatching {
                G2pModel(
                    readResource(""),
                    String(readResource("g2p.json"), Charsets.UTF_8),
                )
            }.getOrNull()
            return Phonemizer(lexicon, g2pModel)
        }

        /**
         * Reads the named file from the classpath under /voices/ and closes the stream; a missing
         * file throws IllegalStateException via error.
         */
        fun readResource(name: String): ByteArray =
            Phonemizer::class.java.getResourceAsStream("/voices/$name")?.use { it.readBytes() }
                ?: error("missing voices/$name")

        /** Inflates raw deflate data (no zlib header). */
        fun inflate(bytes: ByteArray): ByteArray {
            // nowrap mode expects a raw deflate stream without header or checksum.
            val inflater = Inflater(true)
            return try {
                inflater.setInput(bytes)
                // The starting capacity is only a size hint; the stream grows as needed.
                val out = ByteArrayOutputStream(bytes.size * 4)
                val buffer = ByteArray(64 * 1024)
                while (!inflater.finished()) {
                    val n = inflater.inflate(buffer)
                    // Stops when nothing was produced and more input or a dictionary is needed, so
                    // truncated data returns what was inflated instead of looping forever.
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                    out.write(buffer, 0, n)
                }
                out.toByteArray()
            } finally {
                // Frees the inflater's native memory even when inflation throws.
                inflater.end()
            }
        }

        /**
         * Maps a fine POS tag to a coarse one by prefix, first match winning; for example "NNS"
         * becomes NOUN. Tags that match nothing are returned unchanged.
         */
        fun simplifyPos(pos: String): String = when {
            pos.startsWith("") -> "VERB"
            pos.startsWith("NN") -> "NOUN"
            pos.startsWith("") || pos.startsWith("") -> ""
            pos.startsWith("JJ") || pos.startsWith("") -> ""
            else -> pos
        }

        /**
         * The ending is chosen from the last IPA character; an empty string is returned unchanged.
         */
        fun pluralize(word: String): String {
            val tail = word.lastOrNull() ?: return word
            return when {
                tail in "" -> word + ""
                tail in "" -> word + ""
                else -> word + ""
            }
        }

        /**
         * Picks the past-tense ending from the last IPA character; a 't' after a primary vowel
         * character is replaced instead of extended.
         */
        fun addEdSuffix(word: String): String = when (word.lastOrNull() ?: return word) {
            in "" -> word + ""
            'd' -> word + ""
            't' -> if (word.length >= 2 && word[word.length - 2] in primaryVowelChars) {
                word.dropLast(1) + ""
            } else {
                word + ""
            }
            else -> word + ""
        }

        /**
         * Replaces a final 't' that follows a primary vowel character; any other word just gets
         * the ending appended.
         */
        fun dropFinalT(word: String): String = if (word.length > 1 && word.last() == 't'
            && word[word.length - 2] in primaryVowelChars
        ) {
            word.dropLast(1) + ""
        } else {
            word + ""
        }

        /**
         * Needs at least three letters. For example "stopp" becomes "stop", because the last two
         * letters match and 'p' is in the set.
         */
        fun dropDoubledConsonant(word: String): String? = when {
            word.length >= 3 && word[word.length - 1] == word[word.length - 2]
                && word.last() in "bcdgklmnprstvxz" -> word.dropLast(1)
            word.endsWith("") -> word.dropLast(1)
            else -> null
        }

        /**
         * Adjusts the stress markers in [ipa] for the given [stress] level;
         * a null level leaves [ipa] unchanged.
         */
        fun applyStress(ipa: String, stress: Double?): String {
            // Null keeps the lexicon stress, which is what lowercase words get.
            if (stress == null) return ipa
            val hasPrimary = 'ˈ' in ipa
            val hasSecondary = 'ˌ' in ipa
            return when {
                // Stress below -1 removes every marker.
                stress < -1 -> ipa.filter { it != 'ˈ' && it != 'ˌ' }
                // Level -1, or level 0 or -0.5 when a primary exists, removes the secondary
                // markers and demotes primaries. For example "ˈaˌb" becomes "ˌab".
                stress == -1.0 || (stress == 0.0 || stress == -0.5) && hasPrimary -> {
                    ipa.filter { it != 'ˌ' }.replace('ˈ', 'ˌ')
                }
                (stress == 0.0 || stress == 0.5 || stress == 1.0)
                    && !hasPrimary && !hasSecondary -> {
                    // An unmarked word gets a secondary marker before its first vowel; a word with
                    // no vowel is left as is.
                    if (ipa.none { it in getVowelChars() }) ipa else moveStressMarks("ˌ$ipa")
                }
                stress >= 1.0 && !hasPrimary && hasSecondary -> {
                    // Secondary markers are promoted when the level is at least 1 and there is no
                    // primary.
                    ipa.map { if (it == 'ˌ') 'ˈ' else it }.joinToString("")
                }
                stress > 1.0 && !hasPrimary && !hasSecondary -> {
                    // An unmarked word gets a primary marker only for levels above 1, such as the
                    // 2.0 given to all-caps words.
                    if (ipa.none { it in getVowelChars() }) ipa else moveStressMarks("ˈ$ipa")
                }
                else -> ipa
            }
        }

        /** Moves each stress marker to just before the first vowel after it. */
        fun moveStressMarks(ipa: String): String {
            // Each marker is removed and reinserted before the next vowel, or at the end when none
            // follows. Setting i to the vowel and then incrementing skips past the marker, so it
            // is not moved again.
            val chars = ipa.toMutableList()
            var i = 0
            while (i < chars.size) {
                if (chars[i] == 'ˈ' || chars[i] == 'ˌ') {
                    val stress = chars.removeAt(i)
                    var vowel = i
                    while (vowel < chars.size && chars[vowel] !in getVowelChars()) vowel++
                    chars.add(minOf(vowel, chars.size), stress)
                    i = vowel
                }
                i++
            }
            return chars.joinToString("")
        }
    }
}
