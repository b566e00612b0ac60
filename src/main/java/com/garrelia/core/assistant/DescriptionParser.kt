/*
 * Turns free-form generated digest text into a PartDigest and screens generated text before it is
 * used. parseDigest splits the text on every Unicode line terminator, strips markdown markers and
 * separator lines, then sends each line to the summary or to parsePersonNote depending on the last
 * "Summary" or "People" label seen. sharesNgramWith and removeIfShared compare the summary's
 * six-word runs against the prompt's fixed instructions. isLanguageMatch scores letters by Unicode
 * script against the target language. The object holds only immutable tables and regexes, so the
 * methods share no mutable state and can be called in any order.
 */
package com.garrelia.core.assistant

/**
 * Parses a digest block with "Summary:" / "People:" labels (one "Name — description"
 * line per person) into a [PartDigest], and checks generated text for language
 * consistency and for word sequences shared with the prompt.
 *
 * A person line may also put the description in parentheses after the name.
 */
object DescriptionParser {

    // Expected Unicode scripts per two-letter language code.
    private val scriptsByLanguage: Map<String, Set<Character.UnicodeScript>> = buildMap {
        // The same one-element set is shared by every Latin-script code in the list below.
        val latin = setOf(Character.UnicodeScript.LATIN)
        for (c in ("en fr de es it pt nl pl tr vi id ms sv da no nb nn fi cs sk sl hr " +
            "bs ro hu et lv lt ca eu gl sq is ga cy af sw tl mt lb eo la").split(' ')) put(c, latin)
        for (c in ("ru uk be bg mk kk ky mn tg").split(' '))
            put(c, setOf(Character.UnicodeScript.CYRILLIC))
        // Serbian allows both scripts, so text in either one counts as in-language.
        put("sr", setOf(Character.UnicodeScript.CYRILLIC, Character.UnicodeScript.LATIN))
        // Han is shared by Chinese, Japanese and Korean; the kana checks below tell zh and ja apart.
        put("zh", setOf(Character.UnicodeScript.HAN, Character.UnicodeScript.BOPOMOFO))
        put("ja", setOf(Character.UnicodeScript.HAN, Character.UnicodeScript.HIRAGANA,
            Character.UnicodeScript.KATAKANA))
        put("ko", setOf(Character.UnicodeScript.HANGUL, Character.UnicodeScript.HAN))
        put("el", setOf(Character.UnicodeScript.GREEK))
        for (c in ("he yi").split(' ')) put(c, setOf(Character.UnicodeScript.HEBREW))
        for (c in ("ar fa ur ps").split(' ')) put(c, setOf(Character.UnicodeScript.ARABIC))
        for (c in ("hi mr ne sa").split(' ')) put(c, setOf(Character.UnicodeScript.DEVANAGARI))
        put("th", setOf(Character.UnicodeScript.THAI))
        put("bn", setOf(Character.UnicodeScript.BENGALI))
        put("ta", setOf(Character.UnicodeScript.TAMIL))
        put("te", setOf(Character.UnicodeScript.TELUGU))
        put("kn", setOf(Character.UnicodeScript.KANNADA))
        put("ml", setOf(Character.UnicodeScript.MALAYALAM))
        put("gu", setOf(Character.UnicodeScript.GUJARATI))
        put("pa", setOf(Character.UnicodeScript.GURMUKHI))
        put("si", setOf(Character.UnicodeScript.SINHALA))
        put("ka", setOf(Character.UnicodeScript.GEORGIAN))
        put("hy", setOf(Character.UnicodeScript.ARMENIAN))
        put("km", setOf(Character.UnicodeScript.KHMER))
        put("lo", setOf(Character.UnicodeScript.LAO))
        put("my", setOf(Character.UnicodeScript.MYANMAR))
        put("am", setOf(Character.UnicodeScript.ETHIOPIC))
    }

    // Common English function words: a high rate of them in text meant for another
    // Latin-script language marks it as English.
    private val commonEnglishWords = setOf("the", "and", "of", "with", "that",
        "this", "they", "which", "who", "were", "are", "his")
    /**
     * Matches a leading "Name:"-style label in several languages, case-insensitively, with an
     * ASCII or full-width colon; a match also unlocks comma separators in parsePersonNote.
     */
    private val labelPrefixRegex = Regex(
        """^(?:name|character|名前|姓名|名字|人物|人名)\s*[:：]\s*""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * The inner class excludes every bracket, so only spans with no nested brackets match, and
     * ASCII and full-width brackets may be mixed, as in "(x）".
     */
    private val parentheticalRegex = Regex("""\s*[(（][^()（）]*[)）]\s*""")

    // Line terminators recognised when splitting text into lines.
    private val lineBreakChars = charArrayOf(
        '\n', '\r', '\u000B', '\u000C', '\u0085', '\u2028', '\u2029',
    )

    /**
     * Only tabs and Zs space separators count, so trimText leaves line breaks and other control
     * characters in place.
     */
    private fun isHorizontalSpace(ch: Char): Boolean =
        ch == '\t' || Character.getType(ch) == Character.SPACE_SEPARATOR.toInt()

    /**
     * The loop first moves start forward to the first non-space, then switches to moving end
     * backward. For "  ab " that gives start 2 and end 3, so "ab"; an all-space or empty input
     * ends with start equal to end + 1 and yields "".
     */
    private fun trimText(input: CharSequence): String {
        var start = 0
        var end = input.length - 1
        var trimmedStart = false
        while (start <= end) {
            val current = if (trimmedStart) input[end] else input[start]
            if (!isHorizontalSpace(current)) {
                if (trimmedStart) break
                trimmedStart = true
            } else if (trimmedStart) end--
            else start++
        }
        return input.subSequence(start, end + 1).toString()
    }

    /**
     * With droppedLastLine set, the person from the final content line is discarded, but only if
     * that line produced one.
     */
    fun parseDigest(text: String, droppedLastLine: Boolean = false): PartDigest {
        val summary = mutableListOf<String>()
        val persons = mutableListOf<PersonNote>()
        var inPeople = false
        var peopleHadLine = false
        for (raw in splitLines(text)) {
            // "**" and "#" are removed anywhere in the line, not just at its start.
            val line = trimText(raw.replace("**", "").replace("#", ""))
            // Both forms are tested: "***" reduces to "*", which is too short to be a separator,
            // yet the raw trimmed "***" is one; "####" becomes empty and is skipped.
            if (line.isEmpty() || isSeparatorLine(line) || isSeparatorLine(trimText(raw))) continue
            // only tracks whether the last content line produced a person
            peopleHadLine = false
            // "Summary: text" yields "text", while a bare "Summary" yields "", which leaves people
            // mode without adding anything.
            val summaryValue = extractLabeledValue(line, listOf("summary"))
            if (summaryValue != null) {
                inPeople = false
                if (summaryValue.isNotEmpty()) summary.add(summaryValue)
                continue
            }
            // A label line such as "People: Ann — nurse" switches mode and can also carry the
            // first person.
            val inlinePeople = extractLabeledValue(line, listOf("people", "characters"))
            if (inlinePeople != null) {
                inPeople = true
                parsePersonNote(inlinePeople)?.let { persons.add(it); peopleHadLine = true }
                continue
            }
            // Unlabelled lines before any label count as summary text.
            if (!inPeople) summary.add(line)
            else parsePersonNote(line)?.let { persons.add(it); peopleHadLine = true }
        }
        // removeAt cannot fail here, because peopleHadLine is only true right after an add.
        if (droppedLastLine && peopleHadLine) persons.removeAt(persons.lastIndex)
        return PartDigest(summary.joinToString(" "), persons)
    }

    /**
     * Each terminator character ends a line, so "\r\n" produces an empty line and a trailing
     * terminator produces a trailing "", both of which parseDigest skips.
     */
    private fun splitLines(text: String): List<String> {
        val lines = mutableListOf<String>()
        var lineStart = 0
        for (i in text.indices) {
            if (text[i] !in lineBreakChars) continue
            lines.add(text.substring(lineStart, i))
            lineStart = i + 1
        }
        lines.add(text.substring(lineStart))
        return lines
    }

    /**
     * The label must be followed by ':' or nothing: "summarys" and "Summary :" are rejected, and
     * repeated colons are all dropped.
     */
    private fun extractLabeledValue(line: String, labels: List<String>): String? {
        val lower = line.lowercase()
        for (label in labels) {
            if (!lower.startsWith(label)) continue
            var rest = line.drop(label.length)
            if (rest.isNotEmpty() && rest.first() != ':') continue
            rest = rest.dropWhile { it == ':' }
            return trimText(rest)
        }
        return null
    }

    // Unicode number categories: Nd, Nl and No.
    private fun isNumericType(ch: Char): Boolean = when (Character.getType(ch)) {
        Character.DECIMAL_DIGIT_NUMBER.toInt(), Character.LETTER_NUMBER.toInt(),
        Character.OTHER_NUMBER.toInt() -> true
        else -> false
    }

    /**
     * Returns true when any six consecutive summary words also occur consecutively in the
     * instructions. Person notes are not checked, and a summary with fewer than six words gives an
     * empty range and false.
     */
    fun sharesNgramWith(
        digest: PartDigest,
        prompt: PromptBuilder.Prompt,
        glossary: String,
        speakers: String,
    ): Boolean {
        // Each occurrence of the glossary or speaker block splits the instructions, so that
        // inserted text never forms a match and no window spans it.
        var constants = listOf(prompt.instructions)
        for (block in listOf(glossary, speakers)) {
            if (block.isEmpty()) continue
            constants = constants.flatMap { it.split(block) }
        }
        val n = 6
        val constantNgrams = HashSet<List<String>>()
        for (constant in constants) {
            val words = tokenizeWords(constant)
            // For a constant with fewer than six words the count is zero or negative, so repeat
            // adds nothing.
            repeat(words.size - n + 1) { constantNgrams.add(words.subList(it, it + n)) }
        }
        val candidate = tokenizeWords(digest.summary)
        return (0..candidate.size - n).any { candidate.subList(it, it + n) in constantNgrams }
    }

    fun removeIfShared(
        digest: PartDigest,
        prompt: PromptBuilder.Prompt,
        glossary: String,
        speakers: String,
    ): PartDigest = if (sharesNgramWith(digest, prompt, glossary, speakers))
        /**
         * The person notes are dropped along with the summary.
         */
        PartDigest("", emptyList())
    else digest

    /**
     * Lowercases the text and keeps runs of letters and Nd digits, walking by code point so
     * surrogate pairs stay whole; "Don't stop 42" gives don, t, stop, 42.
     */
    fun tokenizeWords(text: String): List<String> {
        val words = mutableListOf<String>()
        val current = StringBuilder()
        var i = 0
        val lower = text.lowercase()
        while (i < lower.length) {
            val cp = lower.codePointAt(i)
            i += Character.charCount(cp)
            if (Character.isLetter(cp) || Character.getType(cp) == Character.DECIMAL_DIGIT_NUMBER.toInt()) {
                current.appendCodePoint(cp)
            } else if (current.isNotEmpty()) {
                words.add(current.toString()); current.setLength(0)
            }
        }
        if (current.isNotEmpty()) words.add(current.toString())
        return words
    }

    /**
     * "---" qualifies, but "--" is too short and "- - -" fails because of the spaces.
     */
    private fun isSeparatorLine(line: String): Boolean {
        if (GraphemeCounter.countGraphemes(line) < 3) return false
        return line.all { it in "-*_=—" }
    }

    // --- Language-consistency checks ---

    fun isLanguageMatch(text: String, targetLanguage: String): Boolean {
        // take(2) maps "pt-BR" to "pt"; an unlisted code accepts any text.
        val allowed = scriptsByLanguage[targetLanguage.take(2).lowercase()] ?: return true
        var letters = 0
        var inAllowed = 0
        var kana = 0
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            i += Character.charCount(cp)
            // Digits, punctuation and combining marks are not counted toward the letter total.
            if (!Character.isLetter(cp)) continue
            letters++
            val script = Character.UnicodeScript.of(cp)
            if (script in allowed) inAllowed++
            if (script == Character.UnicodeScript.HIRAGANA || script == Character.UnicodeScript.KATAKANA) kana++
        }
        if (letters < 20) return true // too short to be confident
        // With 30 letters and 14 in allowed scripts, 28 < 30, so the text is rejected.
        if (inAllowed * 2 < letters) return false // >50 % off-language letters
        val language = targetLanguage.take(2).lowercase()
        return when {
            // Japanese shares Han with Chinese; Japanese text must contain some kana.
            language == "ja" -> kana > 0
            // Chinese text may carry at most a trace of kana.
            language == "zh" -> kana * 10 < letters
            // Serbian's two-script set is not equal to the Latin-only set, so it skips the English
            // test.
            allowed == setOf(Character.UnicodeScript.LATIN) && language != "en" -> {
                // Non-English Latin-script target: reject text that reads as English.
                val words = tokenizeLatinWords(text.lowercase())
                // With 50 words of which 4 are common English words, 0.08 is not below 0.08, so
                // the text is rejected.
                if (words.size < 20) true
                else words.count { it in commonEnglishWords }.toDouble() / words.size < 0.08
            }
            else -> true
        }
    }

    /**
     * Combining marks are kept only after a letter, so decomposed accents stay inside a word;
     * digits split words. Callers pass text that is already lowercased.
     */
    private fun tokenizeLatinWords(text: String): List<String> {
        val words = mutableListOf<String>()
        val current = StringBuilder()
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            i += Character.charCount(cp)
            val type = Character.getType(cp)
            val isMark = type == Character.NON_SPACING_MARK.toInt() ||
                type == Character.COMBINING_SPACING_MARK.toInt() ||
                type == Character.ENCLOSING_MARK.toInt()
            if (Character.isLetter(cp) || (isMark && current.isNotEmpty())) {
                current.appendCodePoint(cp)
            } else if (current.isNotEmpty()) {
                words.add(current.toString()); current.setLength(0)
            }
        }
        if (current.isNotEmpty()) words.add(current.toString())
        return words
    }

    /** Removes innermost parenthetical spans ("Sally (Sal)" -> "Sally"); returns the
     *  input unchanged when nothing would be left. */
    fun stripParentheticals(name: String): String {
        // Without a match the name is returned exactly as given, untrimmed.
        if (!parentheticalRegex.containsMatchIn(name)) return name
        // "Sally (Sal) Jones" becomes "Sally Jones": each span turns into one space, double spaces
        // collapse, and the result is trimmed.
        val cleaned = trimText(parentheticalRegex.replace(name, " ").replace(Regex(" {2,}"), " "))
        return cleaned.ifEmpty { name }
    }

    private fun parsePersonNote(line: String): PersonNote? {
        val bulletChars = "-*•·・‧∙◦▪▫●○■□◆◇▸▹►‣※+–—"
        var body = line
        // Only one bullet character is removed; "- - Ann" keeps "- Ann" after the trim.
        if (body.isNotEmpty() && body.first() in bulletChars) body = body.drop(1)
        // a leading number is dropped only when followed by a list separator
        val digits = body.takeWhile { isNumericType(it) }
        // "1. Ann — nurse" loses "1.", but "12 Ann" keeps its number, because no separator follows
        // the digits.
        if (digits.isNotEmpty() && body.length > digits.length) {
            val separatorChar = body[digits.length]
            if (separatorChar == '.' || separatorChar == ')' ||
                separatorChar == '、' || separatorChar == '．') body = body.drop(digits.length + 1)
        }
        body = trimText(body)

        var dropPrefix = 0
        labelPrefixRegex.find(body)?.let {
            body = body.substring(it.range.last + 1)
            // dropPrefix serves only as a flag that a label was removed.
            dropPrefix = 2
        }

        // Earliest separator wins. Comma separators are only tried after a label prefix,
        // and only while none of the primary separators has been found.
        val separators = listOf(": ", " — ", " – ", " - ", "：") + if (dropPrefix > 0) listOf(", ", "，", "、") else emptyList()
        var sepStart = -1
        var sepLength = 0
        for (sep in separators) {
            // The first five entries are the primary separators; once one of them is found, the
            // comma forms are never tried.
            if (sepStart >= 0 && sep !in separators.subList(0, 5)) break
            val found = body.indexOf(sep)
            // Only a hit before the current best replaces it. "Ann - x: y" first finds ": " at 7,
            // then " - " at 3, so " - " wins; "Name: Ann, a nurse" finds no primary separator and
            // splits on ", ".
            if (found in 0..<if (sepStart >= 0) sepStart else body.length) {
                sepStart = found
                sepLength = sep.length
            }
        }
        if (sepStart < 0) {
            // "Name (description)" form
            Regex("""^(.*?\S)\s*[(（]([^()（）]+)[)）]$""").find(body)?.let { match ->
                val name = trimText(match.groupValues[1])
                val description = trimText(match.groupValues[2])
                // A name that still holds its own parenthetical, or one longer than 60 graphemes,
                // is rejected.
                if (name != stripParentheticals(name) || GraphemeCounter.countGraphemes(name) > 60) return null
                if (description.isEmpty()) return null
                return PersonNote(name, description)
            }
            return null
        }

        // "Sally (Sal) — nurse" gives the name "Sally".
        val name = stripParentheticals(trimText(body.substring(0, sepStart)))
        val description = trimText(body.substring(sepStart + sepLength))
        // A name that starts with a bracket, as in "(aside): …", is rejected.
        if (name.isEmpty() || name.first() in "(（" || GraphemeCounter.countGraphemes(name) > 60) return null
        if (description.isEmpty()) return null
        return PersonNote(name, description)
    }
}
