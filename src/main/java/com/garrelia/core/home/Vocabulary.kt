package com.garrelia.core.home

import java.text.BreakIterator
import java.text.Normalizer
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.Serializable

@Serializable
class Vocabulary(var words: List<VocabularyWord> = emptyList(), private var removals: List<VocabularyRemoval> = emptyList()) {
    companion object {
        /**
         * Sorted by English language name, not by code.
         */
        val languageCodes = listOf(
            "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de",
            "el", "en", "eo", "es", "et", "fa", "fi", "fr", "ga", "gl",
            "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja",
            "ka", "kn", "ko", "lt", "lv", "mk", "mr", "ms", "mt", "nl",
            "no", "pl", "pt", "ro", "ru", "sk", "sl", "sq", "sv", "sw",
            "ta", "te", "th", "tl", "tr", "uk", "ur", "vi", "zh-Hans", "zh-Hant"
        ).sortedBy { languageName(it) }

        // Joins the word's translations with `delimiter`. A single translation is rendered alone; with
        // several each is prefixed by its language name from `prefixLang` unless that is empty. All text,
        // including the language names, goes through `escapeTranslation`.
        private fun joinTranslations(
            word: VocabularyWord,
            delimiter: String,
            prefixLang: (String) -> String,
            escapeTranslation: (String) -> String,
        ): String {
            val translations = word.allTranslations
            // No translations yields an empty string.
            return if (translations.size <= 1) {
                translations.firstOrNull()
                    ?.let { escapeTranslation(it.text) } ?: ""
            } else {
                translations.joinToString(delimiter) { t ->
                    val lang = prefixLang(t.language.orEmpty())
                    val prefix = if (lang.isEmpty()) "" else "${escapeTranslation(lang)}: "
                    prefix + escapeTranslation(t.text)
                }
            }
        }

        // Pure stamp applied to a word when its reviewed state changes.
        private fun stampSeen(reviewed: Boolean, now: Long, word: VocabularyWord) =
            word.copy(learnt = if (reviewed) now else null, changedAt = now)

        // Pure translation edit applied to a single word, stamping `now` as last seen. A blank `text`
        // removes the translation in `language`.
        private fun withTranslation(
            text: String,
            language: String?,
            now: Long,
            word: VocabularyWord,
        ): VocabularyWord {
            val trimmed = text.trim()
            val withEdit = if (trimmed.isEmpty()) {
                word.withoutTranslation(language)
            } else {
                word.withTranslation(trimmed, language)
            }
            return withEdit.copy(changedAt = now)
        }

        // Matches a word on its normalized base word and its normalized language.
        private fun matchesKey(
            normalizedKey: String,
            normalizedLangKey: String,
            word: VocabularyWord,
        ): Boolean =
            word.normalizedWord == normalizedKey &&
                VocabularyWord.normalize(word.language) == normalizedLangKey

        fun sameNormalized(a: String?, b: String?) = VocabularyWord.normalize(a) == VocabularyWord.normalize(b)

        // Returns the first non-combining character of the NFKD decomposition of `c`, lowercased
        // (é and É -> e). Characters without a decomposition, and Hangul syllables, are only lowercased.
        private fun stripDiacritic(c: Char): Char {
            val base = if (c in '\uAC00'..'\uD7A3') null else Normalizer.normalize(c.toString(), Normalizer.Form.NFKD)
                .firstOrNull { Character.getType(it) != Character.NON_SPACING_MARK.toInt() }
            // Always one Char out for one Char in, so normalize keeps the string length and
            // indices carry over between a string and its normalized form.
            return (base ?: c).lowercaseChar()
        }

        // Folds every character through stripDiacritic so a word or glyph compares accent-insensitively.
        fun normalize(s: String): String = s.map(::stripDiacritic).joinToString("")

        // A single-line excerpt of `text` around the word at [start, start+length): its enclosing
        // sentence, clipped to MAX_EXCERPT_EDGE characters on each side of the word when it runs long.
        // Returns null when the range doesn't fit in `text` or the excerpt is empty. With [breaks], only
        // the section containing [start] is considered.
        fun excerptAround(start: Int, length: Int, text: String, language: String? = null, breaks: List<Int> = emptyList()): String? {
            val end = start + length
            if (start < 0 || end > text.length) return null
            if (breaks.isNotEmpty()) {
                // Restrict to the section containing [start], extended to the word's end if needed.
                val sectionStart = breaks.lastOrNull { it <= start } ?: 0
                // The section is widened to `end` so a word running past the next break isn't cut.
                // The recursive call passes no breaks, so it recurses once at most.
                val sectionEnd = maxOf(breaks.firstOrNull { it > start } ?: text.length, end)
                return excerptAround(start - sectionStart, length, text.substring(sectionStart, sectionEnd), language)
            }
            // Each control character becomes exactly one space, so `clean` has the same length as
            // `text` and `start`/`end` stay valid. A CRLF becomes two spaces; the regex on return
            // collapses them.
            val clean = text.map { if (it == '\t' || it == '\n' || it == '\r') ' ' else it }.joinToString("")
            // Without a language, use the root locale rather than the device default.
            val locale = if (language != null) java.util.Locale.forLanguageTag(language) ?: java.util.Locale.ROOT else java.util.Locale.ROOT
            val it = java.text.BreakIterator.getSentenceInstance(locale)
            it.setText(clean)
            // A word that opens its sentence keeps `start` itself; otherwise it steps back to the
            // sentence start. DONE falls back to offset 0.
            val start0 = if (it.isBoundary(start)) start else it.preceding(start)
            val first = if (start0 == BreakIterator.DONE) 0 else start0
            // Looks up the boundary after the word's last character (or after `start` for a
            // zero-length word). The offset is clamped to the last index of `clean`.
            val after = it.following(minOf(maxOf(end - 1, start), maxOf(clean.length - 1, 0)))
            val last = if (after == BreakIterator.DONE) clean.length else after
            var lo = first
            var hi = last
            // Clipping starts only past word length + 300. For example, a 10-char word in a
            // 400-char sentence is cut to at most 310 chars, then shrunk to whole words.
            if (hi - lo > length + 2 * MAX_EXCERPT_EDGE) {
                // Clip an over-long sentence around the word.
                lo = maxOf(lo, start - MAX_EXCERPT_EDGE)
                hi = minOf(hi, end + MAX_EXCERPT_EDGE)
                // Snap inward to whole words.
                (lo until start).firstOrNull { clean[it].isWhitespace() }?.let { lo = it + 1 }
                (hi - 1 downTo end).firstOrNull { clean[it].isWhitespace() }?.let { hi = it }
            }
            // Trimming and collapsing runs of spaces can leave nothing, and then null is returned.
            return clean.substring(lo, hi).trim().replace(Regex(" {2,}"), " ").ifEmpty { null }
        }

        // Returns the words as Anki import text: the header lines, then one tab-separated line per word
        // with the word, its translations (followed by the context sentence with the word in bold), the
        // book title and a tag.
        fun toAnkiTsv(words: List<VocabularyWord>, languageName: (String) -> String = ::languageName): String {
            val lines = mutableListOf(
                "#separator:tab",
                "#html:true",
                "#tags column:4",
            )
            for (word in words) {
                // Newlines and tabs are flattened before escaping so a translation can't split the
                // line or the cell.
                val translation = joinTranslations(word, "<br>", languageName) { escapeHtml(flattenNewlines(it)) }
                val context = if (word.sentence.isNullOrEmpty()) {
                    null
                } else {
                    val sentence = escapeHtml(flattenNewlines(word.sentence))
                    val query = escapeHtml(flattenNewlines(word.word))
                    // The match is found in the normalized strings but the cut is made in
                    // `sentence`. This works only because normalize keeps the length, so indices
                    // line up. Both sides are escaped first, so a word containing `&` matches the
                    // `&amp;` in the sentence. Only the first accent- and case-insensitive
                    // occurrence is bolded.
                    val pos = normalize(sentence).indexOf(normalize(query))
                    val highlighted = if (pos < 0 || query.isEmpty()) null else {
                        sentence.substring(0, pos) + "<b>" + sentence.substring(pos, pos + query.length) + "</b>" + sentence.substring(pos + query.length)
                    }
                    "<i>${highlighted ?: sentence}</i>"
                }
                val cells = listOf(
                    escapeHtml(flattenNewlines(word.word)),
                    listOfNotNull(translation.takeIf { it.isNotEmpty() }, context).joinToString("<br><br>"),
                    escapeHtml(flattenNewlines(word.bookTitle)),
                    "calibre-reader",
                )
                lines.add(cells.joinToString("\t"))
            }
            // Every line, including the last, ends in "\n".
            return lines.joinToString("\n") + "\n"
        }

        // Returns the words as CSV with a "Word,Translation,Sentence,Book,Language,Added" header, one
        // record per word. Translations are joined by "; " and fields containing a comma, quote or line
        // break are quoted. Lines end in CRLF.
        fun toCsv(words: List<VocabularyWord>, languageName: (String) -> String = ::languageName): String {
            // The Added column is a calendar date in UTC, so the same entry exports the same day
            // on any device zone.
            val formatter = DateTimeFormatter.ISO_LOCAL_DATE.withZone(ZoneOffset.UTC)
            val header = listOf("Word", "Translation", "Sentence", "Book", "Language", "Added")
            val lines = mutableListOf(header.joinToString(","))
            for (word in words) {
                val fields = listOf(
                    quoteCsvField(word.word),
                    quoteCsvField(joinTranslations(word, "; ", languageName) { it }),
                    quoteCsvField(word.sentence),
                    quoteCsvField(word.bookTitle),
                    quoteCsvField(word.language),
                    formatter.format(Instant.ofEpochMilli(word.added)),
                )
                lines.add(fields.joinToString(","))
            }
            return lines.joinToString("\r\n") + "\r\n"
        }

        // Returns the English name (e.g. "German") of a language tag, or the tag itself when it has no
        // name; an empty string for null.
        fun languageName(language: String?): String {
            if (language == null) return ""
            val name = Locale.forLanguageTag(language).getDisplayName(Locale.ENGLISH)
            return name.ifEmpty { language }
        }

        // Replaces tabs and line breaks with spaces so text fits on one line of a tab-separated export;
        // null becomes an empty string.
        private fun flattenNewlines(text: String?): String =
            (text ?: "").replace("\t", " ").replace("\r\n", " ").replace("\n", " ").replace("\r", " ")

        // Escapes text for safe interpolation into HTML: `&` before `<`/`>` so the entities it emits
        // aren't themselves re-escaped.
        private fun escapeHtml(text: String): String =
            text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

        // Returns a quoted CSV field only when it contains a comma, quote, or newline character.
        private fun quoteCsvField(value: String?): String {
            val text = value ?: ""
            val needsQuoting = text.any { it == ',' || it == '"' || it == '\n' || it == '\r' }
            // Embedded quotes are doubled: say "hi" becomes "say ""hi""".
            return if (needsQuoting) "\"${text.replace("\"", "\"\"")}\"" else text
        }

        // Characters of context kept on each side of the word when its sentence is too long.
        private const val MAX_EXCERPT_EDGE = 150
    }

    // Words not learnt yet.
    fun getNewWords() = words.filter { it.learnt == null }

    /**
     * Shares the lists. This class never mutates them in place, only reassigns them, so edits to
     * one Vocabulary don't show in the other.
     */
    fun copy() = Vocabulary(words, removals)

    // Adds a word, or merges it into an existing entry with the same normalized base word and
    // language. The added or merged entry is placed at the head of the list.
    fun upsertWord(word: VocabularyWord): VocabularyWord {
        val trimmed = word.copy(word = word.word.trim())
        val matches = matcherFor(trimmed.word, trimmed.language)
        val index = words.indexOfFirst(matches)
        return if (index < 0) {
            // A new word counts as seen when it was added.
            trimmed.copy(changedAt = trimmed.added).also { words = listOf(it) + words }
        } else {
            val existing = words[index]
            // Removing and then prepending moves the merged entry to the head.
            words = words.filterIndexed { i, _ -> i != index }

            var merged = existing
            for (translation in trimmed.allTranslations) {
                merged = merged.withTranslation(translation.text, translation.language)
            }
            // Without a stored translation, take the incoming translation language when it has one.
            if (merged.translation == null) {
                merged = merged.copy(translationLanguage = trimmed.translationLanguage ?: merged.translationLanguage)
            }
            // A new sentence replaces the stored context; without one the existing context stays.
            if (!trimmed.sentence.isNullOrEmpty()) {
                merged = merged.copy(
                    sentence = trimmed.sentence,
                    bookId = trimmed.bookId,
                    bookTitle = trimmed.bookTitle,
                    format = trimmed.format,
                    chapterPath = trimmed.chapterPath,
                    rangeStart = trimmed.rangeStart,
                )
            }
            // `added` is kept; `lastMet` and `changedAt` advance and `met` counts the encounter.
            merged = merged.copy(
                lastMet = maxOf(merged.lastMet, trimmed.added),
                met = merged.met + 1,
                changedAt = maxOf(merged.effectiveChangedAt, trimmed.added),
            )
            merged.also { words = listOf(it) + words }
        }
    }

    // Drops the words from the list and records tombstones so a merge does not re-add them.
    fun removeWords(ids: Set<String>, now: Long = System.currentTimeMillis()) {
        // Tombstones carry the base word and language so a merge can match them by key as well as by id.
        for (word in words) {
            if (word.id in ids) {
                // Only one tombstone per id; the newest replaces the earlier one and goes to the
                // end.
                removals = removals.filterNot { it.id == word.id } +
                    VocabularyRemoval(word.id, word.word, word.language, now)
            }
        }
        // Keeps the 5000 most recent tombstones. A word whose tombstone is dropped can be re-added
        // by a later merge.
        removals = removals.takeLast(5000)
        words = words.filterNot { it.id in ids }
    }

    // Flips a word between reviewed and not, stamping `now`.
    fun markReviewed(reviewed: Boolean, id: String, now: Long = System.currentTimeMillis()) =
        mapWordsByKey(id) { stampSeen(reviewed, now, it) }

    // Edits the translation in `language` of the word identified by `id`; a blank `text` removes it.
    fun editTranslation(
        text: String,
        id: String,
        language: String? = null,
        now: Long = System.currentTimeMillis(),
    ) =
        mapWordsByKey(id) { withTranslation(text, language, now, it) }

    // Applies `transform` to the word identified by `id`. No-op if absent.
    private fun mapWordsByKey(id: String, transform: (VocabularyWord) -> VocabularyWord) {
        words = words.map { if (it.id == id) transform(it) else it }
    }

    // Words and removals changed after `since`.
    fun getChangesSince(since: Long): Pair<List<VocabularyWord>, List<VocabularyRemoval>> {
        // Strict comparison, so a change stamped exactly at `since` is not returned again.
        val changed = words.filter { it.effectiveChangedAt > since }
        val dropped = removals.filter { it.timestamp > since }
        return changed to dropped
    }

    // Matches words with the same normalized base word and language as `word`+`language`.
    private fun matcherFor(
        word: String,
        language: String?,
    ): (VocabularyWord) -> Boolean {
        val key = normalize(word.trim())
        val langKey = VocabularyWord.normalize(language)
        return { matchesKey(key, langKey, it) }
    }

    // Adds or merges an incoming entry from a peer. Entries with a tombstone no older than their own
    // change time are skipped. Returns whether anything changed.
    fun mergeWord(word: VocabularyWord): Boolean {
        val incomingTs = word.effectiveChangedAt
        val matches = matcherFor(word.word, word.language)
        // A tombstone blocks the entry when it matches by id or by key. On equal timestamps the
        // removal wins.
        if (removals.any { (it.id == word.id || matches(VocabularyWord(word = it.word, language = it.language))) && it.timestamp >= incomingTs }) return false

        // Same id: a newer incoming entry replaces the stored one.
        val byId = words.indexOfFirst { it.id == word.id }
        if (byId >= 0) {
            // On equal change times the stored entry is kept.
            if (incomingTs <= words[byId].effectiveChangedAt) return false
            words = words.mapIndexed { i, v -> if (i == byId) word.copy(changedAt = incomingTs) else v }
            return true
        }

        // Same key, different id: translations from both sides are kept; a newer incoming entry also
        // supplies `learnt`, the context and `changedAt`. `added` takes the earlier value, `lastMet` and
        // `met` the larger one.
        val existing = words.indexOfFirst(matches)
        if (existing >= 0) {
            val old = words[existing]
            val newest = incomingTs > old.effectiveChangedAt
            var result = old
            for (t in word.allTranslations) {
                // When the incoming entry is older, it only fills in languages the stored entry
                // lacks.
                if (!newest && result.findTranslation(t.language) != null) continue
                result = result.withTranslation(t.text, t.language)
            }
            if (newest) {
                result = result.copy(learnt = word.learnt)
                if (!word.sentence.isNullOrEmpty()) {
                    result = result.copy(
                        sentence = word.sentence, bookId = word.bookId, bookTitle = word.bookTitle,
                        format = word.format, chapterPath = word.chapterPath, rangeStart = word.rangeStart,
                    )
                }
                result = result.copy(changedAt = incomingTs)
            }
            result = result.copy(
                added = minOf(result.added, word.added),
                lastMet = maxOf(result.lastMet, word.lastMet),
                met = maxOf(result.met, word.met),
            )
            words = words.mapIndexed { i, v -> if (i == existing) result else v }
            // Compares by value, so a merge that changes nothing reports false.
            return result != old
        }

        // New word: insert before the first entry last met earlier.
        val item = word.copy(changedAt = incomingTs)
        // Keeps the list ordered by `lastMet` descending when it already is. A word with an equal
        // `lastMet` goes after the existing ones.
        val insertAt = words.indexOfFirst { it.lastMet < item.lastMet }.let { if (it < 0) words.size else it }
        words = words.take(insertAt) + item + words.drop(insertAt)
        return true
    }

    // Records a tombstone and removes the matching word (by id, else by base word and language) if it
    // changed before the removal. Returns whether a word was removed.
    fun applyRemoval(removal: VocabularyRemoval): Boolean {
        // The tombstone is recorded even if no word is removed, so older copies merged later are
        // still blocked. An existing tombstone with the same id is kept, and the incoming one is
        // then not stored.
        if (removals.none { it.id == removal.id }) {
            removals = (removals + removal).takeLast(5_000)
        }
        val byId = words.indexOfFirst { it.id == removal.id }
        val idx = if (byId >= 0) byId else words.indexOfFirst(matcherFor(removal.word, removal.language))
        // A word changed at or after the removal time survives, so here a tie keeps the word.
        if (idx < 0 || words[idx].effectiveChangedAt >= removal.timestamp) return false
        words = words.filterIndexed { i, _ -> i != idx }
        return true
    }
}
