/*
 * Decides which book records are audio editions of the same work by comparing normalized titles,
 * shared authors and shared language codes. findSiblingVersions runs these tests on each
 * candidate. titlesMatch and stripVolumeSuffix handle title variants, and getLanguageCodes reduces
 * language tags to two-letter codes. VersionEligibility builds on them to decide, once per record
 * key, whether an ebook record has audio in its own files or among records that carry audio.
 */
package com.garrelia.core.media

import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import java.util.Locale

object BookVersionMatcher {

    /**
     * A candidate qualifies only if it has a different key, carries audio, and matches on its
     * title or on its title without a volume suffix. An empty author or language set on the record
     * skips that test, and a candidate with no languages passes the language test.
     */
    fun findSiblingVersions(record: BookRecord, allBooks: List<BookRecord>): List<BookRecord> {
        val recordAuthors = record.authors.map { it.lowercase() }.toSet()
        val recordLangs = getLanguageCodes(record)
        return allBooks.filter { other ->
            other.key != record.key &&
                hasAudioFile(other) &&
                (titlesMatch(other.title, record.title) ||
                    titlesMatch(stripVolumeSuffix(other.title), record.title)) &&
                (recordAuthors.isEmpty() || other.authors.any { it.lowercase() in recordAuthors }) &&
                (recordLangs.isEmpty() || getLanguageCodes(other).let { langs ->
                    langs.isEmpty() || langs.any { it in recordLangs }
                })
        }
    }

    fun titlesMatch(a: String, b: String): Boolean {
        val normA = normalize(a)
        val normB = normalize(b)
        // Titles with no letters or digits never match, not even each other.
        if (normA.isEmpty() || normB.isEmpty()) return false
        if (normA == normB) return true
        // As a fallback, one title with its subtitle cut off must equal the whole other title:
        // "Dune: Part One" gives "dune", which has four characters and equals the normalized
        // "Dune".
        val strippedA = stripSubtitle(a)
        val strippedB = stripSubtitle(b)
        return (isLongEnough(strippedA) && strippedA == normB) ||
                (isLongEnough(strippedB) && strippedB == normA)
    }

    private val PART_SUFFIX_PATTERN = Regex(
        "[\\s,:;.\\-–—(\\[]*\\b(part|pt|vol|volume|book|disc|disk|cd)\\.?\\s*(\\d+|one|two|three|four|five|six|seven|eight|nine|ten)(\\s*(of|/)\\s*\\d+)?\\s*[)\\]]?\\s*$|[\\s(\\[]*\\d+\\s*(of|/)\\s*\\d+\\s*[)\\]]?\\s*$",
        RegexOption.IGNORE_CASE
    )

    fun stripVolumeSuffix(title: String): String {
        val match = PART_SUFFIX_PATTERN.find(title)
        // For example, "The Stand, Part 2 of 3" becomes "The Stand", while a title that is all
        // suffix, such as "Volume 3", is returned unchanged.
        return if (match != null) title.substring(0, match.range.first).trim().ifEmpty { title } else title
    }

    fun getLanguageCodes(record: BookRecord): Set<String> =
        record.languages.mapNotNull { lang ->
            val code = lang.split('-', '_').first().lowercase()
            when {
                code.isEmpty() -> null
                code in setOf("und", "mul", "zxx", "mis") -> null
                code.length == 2 -> code
                // Three-letter codes map through the Locale-derived table, and the listed
                // fallbacks cover codes that the table does not contain; for example, "ger"
                // becomes "de".
                code.length == 3 -> iso3ToIso2Map[code] ?: when (code) {
                    "chi" -> "zh"
                    "fre" -> "fr"
                    "ger" -> "de"
                    "dut" -> "nl"
                    else -> null
                }
                else -> null
            }
        }.toSet()

    /**
     * The map is built on first use from the JDK's language list; if a three-letter code cannot be
     * read, the two-letter code is stored under itself.
     */
    private val iso3ToIso2Map: Map<String, String> by lazy {
        val map = mutableMapOf<String, String>()
        for (iso2 in Locale.getISOLanguages()) {
            try {
                map[Locale(iso2).isO3Language] = iso2
            } catch (e: Throwable) {
                map[iso2] = iso2
            }
        }
        map
    }

    private fun normalize(s: String) = s.lowercase().filter { it.isLetterOrDigit() }

    private fun stripSubtitle(s: String) =
        normalize(s.substring(0, Regex("\\s*(:|：| - | – | — |\\(|（|\\[)").find(s)?.range?.first ?: s.length))

    /**
     * The stripped title must have at least 4 characters, or at least 2 when any character is at
     * or above 0x2E80.
     */
    private fun isLongEnough(s: String) = s.any { it.code >= 0x2E80 }.let { if (it) 2 else 4 }.let { s.length >= it }

    private fun hasAudioFile(record: BookRecord): Boolean =
        record.files.any { it.format == BookFormat.audio && !it.isCalibreHighlights }

    private fun hasEbookFile(record: BookRecord): Boolean =
        record.files.any { it.format != BookFormat.audio && !it.isCalibreHighlights }

    class VersionEligibility(allBooks: List<BookRecord>) {
        /**
         * Candidates are limited once, at construction, to records that have audio.
         */
        private val books = allBooks.filter { hasAudioFile(it) }
        private val cache = mutableMapOf<String, Boolean>()

        /**
         * Results are cached per record key for the instance's lifetime, so later changes to a
         * record are not reflected.
         */
        fun isEligible(record: BookRecord): Boolean = cache.getOrPut(record.key) {
            // A record is eligible only if it has a non-audio file and either has audio itself or
            // has at least one matching audio sibling.
            hasEbookFile(record) && (
                hasAudioFile(record) ||
                    (books.isNotEmpty() && findSiblingVersions(record, books).isNotEmpty())
                )
        }
    }
}
