package com.garrelia.core.media

import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import java.net.URLDecoder

/**
 * Groups a book's audio files into editions (versions):
 *
 *  - A file whose name contains a part number is grouped by BOOK: same normalized title + the
 *    same author set (so unrelated books sharing a title stay separate).
 *  - A file with no part number is its own edition, keyed by its book and filename, so two MP3s
 *    that are NOT numbered parts surface as two switchable editions rather than one.
 */
object EditionGrouper {

    /**
     * The last path segment of the file's URL, without query or fragment, percent-decoded.
     * Falls back to the raw segment when decoding fails.
     */
    fun decodedFileName(file: BookFile): String {
        // Strips query, fragment and any trailing slash before taking the last segment, so
        // "dir/Part%2001.mp3/?t=1" yields "Part%2001.mp3", which decodes to "Part 01.mp3".
        val last = file.url.substringBefore('?').substringBefore('#')
            .trimEnd('/').substringAfterLast('/')
        // '+' means a literal plus in a filename — not a space.
        return try {
            // URLDecoder reads '+' as a space, so it is pre-escaped to "%2B", which decodes back
            // to '+': "A+B.mp3" stays "A+B.mp3".
            URLDecoder.decode(last.replace("+", "%2B"), "UTF-8")
        } catch (e: Throwable) {
            last
        }
    }

    /** The part number from the filename (extension dropped), else from the book title, or null. */
    fun partNumber(pair: Pair<BookRecord, BookFile>): Int? =
        AudiobookSync.parseNumber(decodedFileName(pair.second).substringBeforeLast('.'))
            ?: AudiobookSync.parseNumber(pair.first.title)

    /**
     * `(book, audio file)` pairs → one [AudiobookVersion] per edition, in first-seen order.
     * Files with a part number group by normalized title + author set; others by book + file.
     * Editions whose labels collide get the filename appended.
     */
    fun groupEditions(list: List<Pair<BookRecord, BookFile>>): List<AudiobookVersion> {
        val order = mutableListOf<String>()
        val groups = mutableMapOf<String, MutableList<Pair<BookRecord, BookFile>>>()
        // Records which keys are part groups; the labelling below relies on this rather than on
        // parsing the key.
        val partKeys = mutableSetOf<String>()
        for (pair in list) {
            val key: String
            if (partNumber(pair) != null) {
                // Lowercased and sorted, so the same authors in any order or case give the same
                // key.
                val authors = pair.first.authors.map { it.lowercase() }.sorted().joinToString("&")
                val title = AudiobookSync.normalizeTitle(pair.first.title).lowercase()
                // The "parts|" and "one|" prefixes keep the two kinds of key from ever matching
                // each other.
                key = "parts|$title|$authors"
                partKeys += key
            } else {
                // Keyed by this book AND this file, so two standalone MP3s stay separate
                // editions instead of merging into one.
                key = "one|${pair.first.id}|${decodedFileName(pair.second)}"
            }
            // Checked before getOrPut so each key enters the order list once, at its first file.
            if (key !in groups) order += key
            groups.getOrPut(key) { mutableListOf() }.add(pair)
        }
        val built = order.map { key ->
            val members = groups.getValue(key)
            val isGroup = key in partKeys
            val label = when {
                isGroup -> {
                    // Every member here has a part number, so sorted[0] is the lowest-numbered
                    // part and supplies the base title.
                    val sorted = members.sortedWith(partNumberComparator())
                    val base = AudiobookSync.normalizeTitle(sorted[0].first.title)
                    // Example: three members with base "Dune" give "Dune (3 parts)"; a lone part
                    // keeps its raw title.
                    if (sorted.size == 1) sorted[0].first.title else "$base (${sorted.size} parts)"
                }
                else -> members[0].first.title
            }
            Triple(key, label, members)
        }
        return built.map { (key, label, members) ->
            // When several DISTINCT editions share a label, keep them apart visually by
            // appending the filename each one plays.
            val collides = built.count { it.second == label } > 1
            val file = decodedFileName(members[0].second).substringBeforeLast('.')
            // Skips the suffix when the file name already equals the label, which avoids "X · X".
            val display = if (collides && !file.equals(label, ignoreCase = true)) {
                "$label · $file"
            } else {
                label
            }
            AudiobookVersion(key, display, members)
        }
    }

    /**
     * Restores [savedVersionId]; otherwise the version containing [preferredBook]; else the one
     * whose members have the highest [recency]; else the first.
     */
    fun selectGroup(
        editions: List<AudiobookVersion>,
        savedVersionId: String?,
        preferredBook: BookRecord?,
        recency: (BookRecord) -> Long?,
    ): AudiobookVersion? {
        // With zero or one edition, the saved id and preferences are not consulted.
        if (editions.size <= 1) return editions.firstOrNull()
        editions.firstOrNull { it.id == savedVersionId }?.let { return it }
        if (preferredBook != null) {
            editions.firstOrNull { it.containsBook(preferredBook) }?.let { return it }
        }
        // Books with no recency add nothing; an edition with none scores Long.MIN_VALUE.
        val scored = editions.map { ed -> ed.members.mapNotNull { recency(it.first) }.maxOrNull() ?: Long.MIN_VALUE }
        val best = scored.max()
        // indexOf returns the first edition among ties; if no edition has any recency, the first
        // edition wins.
        return if (best > Long.MIN_VALUE) editions[scored.indexOf(best)] else editions.first()
    }

    /** Orders by part number numerically, so part 9 comes before part 10; files without one count as 0. */
    private fun partNumberComparator(): Comparator<Pair<BookRecord, BookFile>> =
        compareBy { partNumber(it) ?: 0 }
}
