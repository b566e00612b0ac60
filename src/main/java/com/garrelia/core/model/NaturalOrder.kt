package com.garrelia.core.model

import java.text.Collator
import java.util.Locale

/** Natural-order comparisons, plus the sizes the orders rely on. */
object NaturalOrder {
    /**
     * SECONDARY strength ignores case differences but still tells accented letters from plain
     * ones, so "abc" and "ABC" compare equal while "é" and "e" do not.
     */
    private val collator: Collator = Collator.getInstance(Locale.ROOT).apply {
        strength = Collator.SECONDARY
    }

    /**
     * Sort comparisons for the catalogue — names read the way a human would
     * say them. Runs of digits and runs of other characters are compared one
     * run at a time, and a run of digits compares as a NUMBER (Ch. 2 before
     * Ch. 10). Case is ignored.
     */
    fun compareNatural(a: String, b: String): Int {
        var i = 0
        var j = 0
        // Each pass consumes one whole run from each string. When only one side starts with a
        // digit, its text run is empty, and the empty run sorts first, so a number sorts before
        // text in the same place.
        while (i < a.length && j < b.length) {
            val ca = a[i]
            val cb = b[j]

            if (ca.isDigit() && cb.isDigit()) {
                var ie = i
                while (ie < a.length && a[ie].isDigit()) ie++
                var je = j
                while (je < b.length && b[je].isDigit()) je++
                val na = a.substring(i, ie).trimStart('0')
                val nb = b.substring(j, je).trimStart('0')
                // Drop the leading zeros and the longer run is the bigger
                // number (Ch. 2 before Ch. 10); equal lengths then compare
                // character by character, so 10 before 12.
                if (na.length != nb.length) return na.length - nb.length
                // At equal length the digit strings compare character by character, which is
                // numeric order: "10" before "12".
                val c = na.compareTo(nb)
                if (c != 0) return c
                i = ie
                j = je
            } else {
                var ie = i
                while (ie < a.length && !a[ie].isDigit()) ie++
                var je = j
                while (je < b.length && !b[je].isDigit()) je++
                val c = collator.compare(a.substring(i, ie), b.substring(j, je))
                if (c != 0) return c
                i = ie
                j = je
            }
        }

        // Every run so far was equal, so the string with text left over sorts after. For example
        // "Ch. 1" comes before "Ch. 1a", and two fully consumed strings give 0.
        return (a.length - i) - (b.length - j)
    }

    /** Sorts books by the given order. */
    fun sortBooks(
        books: List<BookRecord>,
        sort: LibrarySort,
        lastReadAt: Map<String, Long>,
    ): List<BookRecord> {
        // Cache each book's derived sort keys so they are not recomputed per comparison.
        val items = books.map { book ->
            SortEntry(book, withoutArticle(book.title), invertAuthorName(book.authors.firstOrNull()))
        }
        // Every order ends in an id tie-break, so books with distinct ids always get one fixed
        // order.
        return items.sortedWith(comparatorFor(sort, lastReadAt)).map { it.book }
    }

    /** The total byte size across a book's formats, or its single recorded size. */
    fun size(book: BookRecord): Long? {
        // A format with no recorded size counts as 0. Only an all-zero total falls back to the
        // single recorded size.
        val formatTotal = book.files.sumOf { it.sizeBytes ?: 0L }
        if (formatTotal > 0) return formatTotal
        // Zero or negative sizes become null, so comparatorBy sends them to the end.
        return book.fileSizeBytes?.takeIf { it > 0 }
    }

    /** A title with one leading "A" / "An" / "The" set aside, so it sorts by its substance. */
    fun withoutArticle(title: String): String {
        val trimmed = title.trim()
        for (article in listOf("the ", "a ", "an ")) {
            // Only one article is removed: "The A Team" gives "A Team". A title that is only an
            // article is kept whole.
            if (!trimmed.lowercase().startsWith(article)) continue
            val rest = trimmed.substring(article.length).trim()
            if (rest.isNotEmpty()) return rest
        }
        return trimmed
    }

    /** "First Last" as "Last, First", so an author sorts under their family name. */
    fun invertAuthorName(author: String?): String {
        val trimmed = author?.trim()
        // An empty result is what compareAuthors treats as "no author".
        if (trimmed.isNullOrEmpty()) return ""
        // A comma means the name is taken as already in "Last, First" form.
        if (trimmed.contains(",")) return trimmed
        val parts = trimmed.split(" ").filter { it.isNotEmpty() }
        if (parts.size <= 1) return trimmed
        // Only the last word moves, so "Jane Ann Doe" becomes "Doe, Jane Ann".
        return "${parts.last()}, ${parts.dropLast(1).joinToString(" ")}"
    }

    /** A book with its populate-once sort keys. */
    private class SortEntry(
        val book: BookRecord,
        val sortTitle: String,
        val sortAuthor: String,
    )

    /**
     * The tie-breaker: by title, then by id, so a group of equals keeps a
     * stable order. It sorts on the cached key.
     */
    private fun compareByTitle(a: SortEntry, b: SortEntry): Int {
        val byTitle = compareNatural(a.sortTitle, b.sortTitle)
        return if (byTitle != 0) byTitle else a.book.id.compareTo(b.book.id)
    }

    /** Title order, descending; ties fall back to the id. */
    private fun compareTitlesDescending(a: SortEntry, b: SortEntry): Int {
        val byTitle = compareNatural(a.sortTitle, b.sortTitle)
        // Only the title comparison is flipped; equal titles still go in ascending id order.
        return if (byTitle != 0) -byTitle else a.book.id.compareTo(b.book.id)
    }

    /**
     * The order on an optional signal. A book holding the signal always ranks
     * ahead of one without it — ascending or descending, the books with
     * something to show first — and ties fall back to title.
     */
    private fun <T : Comparable<T>> comparatorBy(
        key: (BookRecord) -> T?,
        ascending: Boolean,
    ): Comparator<SortEntry> = Comparator { a, b ->
        val ka = key(a.book)
        val kb = key(b.book)
        when {
            ka == null && kb == null -> compareByTitle(a, b)
            // A missing key sorts after a present one in both directions, so it is not flipped
            // with `ascending`.
            ka == null -> 1
            kb == null -> -1
            ka == kb -> compareByTitle(a, b)
            ascending -> ka.compareTo(kb)
            else -> kb.compareTo(ka)
        }
    }

    private fun comparatorFor(
        sort: LibrarySort,
        lastReadAt: Map<String, Long>,
    ): Comparator<SortEntry> = when (sort) {
        LibrarySort.title -> Comparator { a, b -> compareByTitle(a, b) }
        LibrarySort.titleDescending -> Comparator { a, b -> compareTitlesDescending(a, b) }
        LibrarySort.author, LibrarySort.authorDescending -> {
            val ascending = sort == LibrarySort.author
            Comparator { a, b -> compareAuthors(ascending, a, b) }
        }
        LibrarySort.recentlyAdded -> comparatorBy({ addedTimestamp(it) }, ascending = false)
        LibrarySort.oldestAdded -> comparatorBy({ addedTimestampOldest(it) }, ascending = true)
        LibrarySort.publishedNewest -> comparatorBy({ publishedTimestamp(it) }, ascending = false)
        LibrarySort.publishedOldest -> comparatorBy({ publishedTimestampOldest(it) }, ascending = true)
        LibrarySort.rating -> comparatorBy({ rating(it) }, ascending = false)
        LibrarySort.sizeLargest -> comparatorBy({ size(it) }, ascending = false)
        LibrarySort.sizeSmallest -> comparatorBy({ size(it) }, ascending = true)
        LibrarySort.recentlyRead -> comparatorBy({ lastReadTime(lastReadAt, it) }, ascending = false)
        LibrarySort.series -> Comparator { a, b ->
            val sa = a.book.series
            val sb = b.book.series
            // A book sorts by its series name and place, so each series is
            // kept whole and laid out by number. Seriesless books trail.
            when {
                sa != null && sb != null -> {
                    val byName = compareNatural(sa, sb)
                    if (byName != 0) byName
                    else {
                        // A missing index counts as 0.0, so it sorts before book 1 of the same
                        // series.
                        val numberA = a.book.seriesIndex ?: 0.0
                        val numberB = b.book.seriesIndex ?: 0.0
                        if (numberA == numberB) compareByTitle(a, b) else numberA.compareTo(numberB)
                    }
                }
                sa != null -> -1
                sb != null -> 1
                else -> compareByTitle(a, b)
            }
        }
    }

    private fun compareAuthors(ascending: Boolean, a: SortEntry, b: SortEntry): Int {
        // A book with no author trails, either way — it has nothing to group by.
        val mA = a.sortAuthor.isEmpty()
        val mB = b.sortAuthor.isEmpty()
        if (mA != mB) return if (mA) 1 else -1
        val byAuthor = compareNatural(a.sortAuthor, b.sortAuthor)
        // Descending flips only the author. Books by the same author stay in ascending title
        // order.
        if (byAuthor != 0) return if (ascending) byAuthor else -byAuthor
        return compareByTitle(a, b)
    }

    // Key extractors for the optional-signal orders; each returns null where
    // the book has none — the fold lives in comparatorBy.
    private fun addedTimestamp(book: BookRecord): Long? = book.updatedAt
    private fun addedTimestampOldest(book: BookRecord): Long? = book.updatedAt
    private fun publishedTimestamp(book: BookRecord): Long? = book.publishedAt
    private fun publishedTimestampOldest(book: BookRecord): Long? = book.publishedAt
    /**
     * A rating of 0 or less counts as unrated.
     */
    private fun rating(book: BookRecord): Int? = book.rating?.takeIf { it > 0 }
    /**
     * A book with no entry in the map has never been read and sorts last.
     */
    private fun lastReadTime(lastReadAt: Map<String, Long>, book: BookRecord): Long? =
        lastReadAt[book.id]
}
