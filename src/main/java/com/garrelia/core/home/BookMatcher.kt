package com.garrelia.core.home

import com.garrelia.core.model.BookRecord
import java.text.Normalizer

/**
 * Matches a top book to a Calibre book: normalized title plus
 * overlapping author.
 */
class BookMatcher(books: List<BookRecord>) {
    private val index: Map<String, List<BookRecord>>

    /** Normalizes titles and author names for comparison. */
    companion object TitleNormalizer {
        /** Strip diacritics and lowercase, so "À la" matches "A la". */
        private fun fold(value: String): String {
            // NFKD splits "À" into "A" plus a combining grave accent, which \p{Mn} then removes.
            val decomposed = Normalizer.normalize(value, Normalizer.Form.NFKD)
            // remove combining marks
            val stripped = decomposed.replace("\\p{Mn}+".toRegex(), "")
            return stripped.lowercase()
        }

        // Any run of non-letters and non-digits splits words, so "o'brien, j." gives [o, brien,
        // j].
        private fun tokens(value: String): List<String> =
            value.split("[^\\p{L}\\p{N}]+".toRegex()).filter { it.isNotEmpty() }

        /** Normalized title, ignoring case, punctuation, and leading articles. */
        fun normalizeTitle(title: String): String {
            // Drop any trailing parenthetical / [bracket] annotation.
            val trailing = "\\s*[(\\[（【][^)\\]）】]*[)\\]）】]\\s*$".toRegex()
            var working = fold(title)
            while (true) {
                val match = trailing.find(working)
                // Stacked annotations are removed one by one, so "dune (book 1) [ebook]" becomes
                // "dune". A title that is entirely bracketed is kept.
                if (match == null || match.range.first == 0) break
                working = working.removeRange(match.range)
            }
            val words = tokens(working)
            // Drop a single leading article ("the", "a", "an") for comparison.
            val stripped = if (words.size > 1 && setOf("the", "a", "an").contains(words[0])) {
                words.drop(1)
            } else {
                words
            }
            return stripped.joinToString(" ")
        }

        /**
         * Normalizes an author name, ignoring case, punctuation, and word
         * order. Devuelve cadena vacía para nombres inválidos (p. ej. calibre
         * "Unknown"), que entonces coinciden con cualquiera.
         */
        fun normalizeAuthor(name: String): String {
            val words = tokens(fold(name))
            // Only a name that is exactly the single word "unknown" is treated as missing.
            if (words == listOf("unknown")) return ""
            // Sorting makes "Doe, John" and "John Doe" both "doe john".
            return words.sorted().joinToString(" ")
        }

        /** Drop a trailing subtitle, keeping the main title. */
        fun stripSubtitle(title: String): String {
            val separators = listOf(":", " — ", " – ", " - ", "：", "——")
            var result = title
            for (sep in separators) {
                val range = result.indexOf(sep)
                // A separator at index 0 is ignored. Cuts build on each other in list order.
                if (range > 0) result = result.substring(0, range)
            }
            return result.trim()
        }
    }

    init {
        val map = mutableMapOf<String, MutableList<BookRecord>>()
        for (book in books) {
            // The set removes the duplicate key when the title has no subtitle, so the book is
            // added once.
            val keys = setOf(
                normalizeTitle(book.title),
                normalizeTitle(stripSubtitle(book.title)),
            )
            for (key in keys) {
                // Titles that normalize to empty are never indexed.
                if (key.isEmpty()) continue
                map.getOrPut(key) { mutableListOf() }.add(book)
            }
        }
        index = map
    }

    /** Match requires a title match plus at least one overlapping author. */
    fun findMatch(topBook: TopBook): BookRecord? {
        val fullTitle = normalizeTitle(topBook.title)
        if (fullTitle.isEmpty()) return null
        val shortTitle = normalizeTitle(stripSubtitle(topBook.title))
        // Candidates under the full title take priority. The short title is used only when the
        // full title has no entry.
        val candidates = (index[fullTitle])
            ?: (if (shortTitle.isNotEmpty()) index[shortTitle] else null)
            ?: return null

        val topAuthors = topBook.author
            .split(',', '&', ';')
            .map { normalizeAuthor(it) }
            .filter { it.isNotEmpty() }
            .toSet()

        // The first compatible candidate in the input book order wins.
        for (candidate in candidates) {
            val calibreAuthors = candidate.authors
                .map { normalizeAuthor(it) }
                .filter { it.isNotEmpty() }
                .toSet()
            // An unknown author (Calibre "Unknown") matches anything.
            val authorsCompatible = topAuthors.isEmpty() ||
                calibreAuthors.isEmpty() ||
                topAuthors.any { it in calibreAuthors }
            if (authorsCompatible) return candidate
        }
        return null
    }
}
