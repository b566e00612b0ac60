package com.garrelia.core.store

import com.garrelia.core.model.BookRecord
import java.text.Collator
import java.text.Normalizer
import java.util.Locale

object DuplicateFinder {

    /**
     * Groups `books` into duplicate sets by normalized title (and, in
     * titleAndAuthor mode, first author). Singleton groups are dropped and the
     * `exclude` keys (irrelevant/ignored pairings) are removed.
     */
    fun findDuplicates(books: List<BookRecord>, mode: DuplicateMatch, exclude: Set<String>): List<DuplicateGroup> {
        val groups = LinkedHashMap<String, MutableList<BookRecord>>()
        for (book in books) {
            val title = normalizeTitle(book.title)
            // A title that normalizes to nothing, such as one made only of punctuation, never
            // joins a group.
            if (title.isEmpty()) continue
            val key = if (mode == DuplicateMatch.titleAndAuthor) {
                "$title\u001F${normalizeAuthors(book.authors.firstOrNull() ?: "")}"
            } else title
            groups.getOrPut(key) { mutableListOf() }.add(book)
        }
        // SECONDARY strength sorts groups ignoring case but still telling accented letters apart.
        val collator = Collator.getInstance(Locale.ROOT).apply { strength = Collator.SECONDARY }
        // Here `exclude` is checked against the bare key; groupDuplicates checks it again against
        // the prefixed id.
        return groups.filter { it.value.size > 1 && it.key !in exclude }
            .map { (key, dups) -> DuplicateGroup(key, dups.sortedWith(::compareRecords)) }
            .sortedWith { a, b -> collator.compare(a.firstBook.title, b.firstBook.title) }
    }

    /**
     * Books with the same normalized title as `book` and a compatible primary
     * author (a blank author on either side still matches).
     */
    fun findMatches(book: BookRecord, books: List<BookRecord>): List<BookRecord> {
        val title = normalizeTitle(book.title)
        if (title.isEmpty()) return emptyList()
        val author = normalizeAuthors(book.authors.firstOrNull() ?: "")
        return books.filter {
            normalizeTitle(it.title) == title && run {
                val otherAuthor = normalizeAuthors(it.authors.firstOrNull() ?: "")
                author.isEmpty() || otherAuthor.isEmpty() || otherAuthor == author
            }
        }.sortedWith(::compareRecords)
    }

    /**
     * Groups books by normalized title (and optionally first author). When
     * `allGroups` is false, duplicates are only reported within the same
     * library.
     */
    fun groupDuplicates(
        books: List<BookRecord>,
        mode: DuplicateMatch,
        allGroups: Boolean,
        exclude: Set<String>,
        ignored: Set<String>
    ): List<DuplicateGroup> {
        val filtered = books.filter { it.key !in ignored }
        if (allGroups) {
            return findDuplicates(filtered, mode, exclude)
                .map { DuplicateGroup("all\u001F${it.id}", it.books) }
                .filter { it.id !in exclude }
        }
        val byLibrary = LinkedHashMap<String, MutableList<BookRecord>>()
        for (book in filtered) {
            // All local books share one bucket, and books with no libraryID fall into the ""
            // bucket.
            val id = if (book.isLocal) "local" else book.libraryID ?: ""
            byLibrary.getOrPut(id) { mutableListOf() }.add(book)
        }
        val result = mutableListOf<DuplicateGroup>()
        // Sorting library ids makes the output order independent of the input order.
        for (id in byLibrary.keys.sorted()) {
            val libBooks = byLibrary[id] ?: emptyList()
            val groups = findDuplicates(libBooks, mode, exclude)
            // Library ids only prefix the group id when more than one library is present.
            result.addAll(groups.map {
                DuplicateGroup(if (byLibrary.size > 1) "$id\u001F${it.id}" else it.id, it.books)
            })
        }
        return result.filter { it.id !in exclude }
    }

    /** Lowercased, diacritic-stripped, punctuation-stripped, whitespace-collapsed title; a leading article is removed from multi-word titles. */
    fun normalizeTitle(title: String): String {
        var s = stripAccents(title)
        // Drop a trailing edition/format qualifier — a parenthesized, bracketed,
        // or fullwidth (CJK) group at the end of the title (e.g., "Foo (Kindle
        // Edition)", "Foo (2nd Edition)", "Foo（纸质版）", "Foo【精装】"), stripping
        // repeatedly for stacked groups ("Foo (2nd Edition) (Kindle Edition)").
        // Only a qualifier that is NOT at the title start, so a
        // parenthesized title span is never consumed.
        val trailingQualifier = Regex("""\s*[(\[（【][^)\]）】]*[)\]）】]\s*$""")
        while (true) {
            val trailing = trailingQualifier.find(s) ?: break
            // A bracket group starting at index 0 is the whole remaining title, so it is kept,
            // e.g. "(Untitled)".
            if (trailing.range.first <= 0) break
            s = s.substring(0, trailing.range.first)
        }
        val tokens = tokenize(s).toMutableList()
        // A title that is only an article, such as "The", keeps it rather than becoming empty.
        if (tokens.size > 1 && setOf("the", "a", "an").contains(tokens[0])) {
            tokens.removeAt(0)
        }
        return tokens.joinToString(" ")
    }

    /** The author's tokens, sorted so word order doesn't matter; a lone "unknown" normalizes to empty. */
    fun normalizeAuthors(authors: String): String {
        val tokens = tokenize(stripAccents(authors))
        // Only an author that is exactly the single token "unknown" is blanked; "unknown author"
        // is kept.
        if (tokens == listOf("unknown")) return ""
        return tokens.sorted().joinToString(" ")
    }

    /**
     * NFKD splits accents off and folds compatibility forms such as fullwidth letters; removing
     * \p{Mn} then turns "é" into "e".
     */
    private fun stripAccents(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFKD)
            .replace(Regex("\\p{Mn}+"), "")
            .lowercase()

    /**
     * Letters, digits, combining marks and letter-like or other numbers form
     * tokens; any other code point splits.
     */
    private fun tokenize(s: String): List<String> {
        val tokens = mutableListOf<String>()
        val current = StringBuilder()
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            i += Character.charCount(cp)
            val type = Character.getType(cp)
            val keep = Character.isLetterOrDigit(cp) ||
                type == Character.NON_SPACING_MARK.toInt() ||
                type == Character.COMBINING_SPACING_MARK.toInt() ||
                type == Character.ENCLOSING_MARK.toInt() ||
                type == Character.LETTER_NUMBER.toInt() ||
                type == Character.OTHER_NUMBER.toInt()
            if (keep) {
                current.appendCodePoint(cp)
            } else if (current.isNotEmpty()) {
                tokens.add(current.toString())
                current.setLength(0)
            }
        }
        if (current.isNotEmpty()) tokens.add(current.toString())
        return tokens
    }

    // Orders a group's books: higher quality score first, then lowest calibre
    // id, then id.
    private fun compareRecords(a: BookRecord, b: BookRecord): Int {
        val sa = qualityScore(a)
        val sb = qualityScore(b)
        if (sa != sb) return sb.compareTo(sa)  // higher quality first
        // A missing calibreId sorts after every real one.
        val ia = a.calibreId ?: Int.MAX_VALUE
        val ib = b.calibreId ?: Int.MAX_VALUE
        if (ia != ib) return ia.compareTo(ib)
        return a.id.compareTo(b.id)
    }

    /**
     * Each file is worth 4, a cover 2 and a description 1, so one extra file outranks a cover plus
     * a description (4 > 3).
     */
    private fun qualityScore(b: BookRecord): Int =
        b.files.size * 4 + (if (b.coverURL != null) 2 else 0) +
            (if (b.descriptionHTML.isNullOrEmpty()) 0 else 1)
}
