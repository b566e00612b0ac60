/*
 * Turns a list of book records into a browse page's sections, either as a curated shelf or as
 * counted groups of a shared field value. Curated sections go through books, which filters and
 * orders by hit counts, rating, update time or a set of finished ids. The other sections use
 * groups to count books per value and group to list one value's books; both read a book's values
 * through groupValues. Group keys sort with a comparator that is number-aware and built on one
 * shared locale collator, except ratings, which sort numerically from high to low.
 */
package com.garrelia.core.store

import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import java.text.Collator
import java.util.Locale

/** Sections of a library's browse page: curated shelves and data-driven categories. */
enum class BrowseSection {
    hot, topRated, recent, random, read, unread, authors, publishers, categories,
    series, ratings, formats, languages;

    /**
     * The title is looked up through Localizer on every access; it is not cached.
     */
    val title: String
        get() = when (this) {
            hot -> Localizer.localize("Hot Books")
            topRated -> Localizer.localize("Top Rated Books")
            recent -> Localizer.localize("Recently added Books")
            random -> Localizer.localize("Random Books")
            read -> Localizer.localize("Read Books")
            unread -> Localizer.localize("Unread Books")
            authors -> Localizer.localize("Authors")
            publishers -> Localizer.localize("Publishers")
            categories -> Localizer.localize("Categories")
            series -> Localizer.localize("Series")
            ratings -> Localizer.localize("Ratings")
            formats -> Localizer.localize("File formats")
            languages -> Localizer.localize("Languages")
        }

    /** Curated "dynamic" shelves, as opposed to the data-driven browse categories. */
    val isDynamic: Boolean
        get() = this in setOf(hot, topRated, recent, random, read, unread)

    /**
     * Only hot and read have their own wording; every other section, including the other curated
     * shelves, gets the generic message filled in with categoryTitle.
     */
    fun emptyMessage(categoryTitle: String): String = when (this) {
        hot -> Localizer.localize("The books you open appear here, the latest first.")
        read -> Localizer.localize("Books you mark as finished appear here.")
        else -> Localizer.localize("No book of %1\$@ has any yet.", categoryTitle)
    }

    /** A display value for a group key, e.g. stars for ratings, a name for a language code. */
    fun formatValue(
        value: String,
        languageName: Function1<String, String>,
    ): String = when (this) {
        // A numeric key gives that many stars, e.g. "3" gives "★★★"; a non-numeric key gives an
        // empty string.
        ratings -> "★".repeat(value.toIntOrNull() ?: 0)
        languages -> languageName(value)
        else -> value
    }

    companion object {
        /** Drives a curated "dynamic" shelf over the given books. */
        fun books(
            dynamic: BrowseSection,
            books: List<BookRecord>,
            hitCounts: Map<String, Long>,
            finished: Set<String>,
        ): List<BookRecord> = when (dynamic) {
            // Books with no hit-count entry are dropped; the highest count comes first, and equal
            // counts keep their input order because sortedWith is stable.
            hot -> books.filter { hitCounts.containsKey(it.id) }.sortedWith(HitCountComparator(hitCounts))
            topRated -> books.filter { (it.rating ?: 0) >= 4 }.sortedWith(RatingDescComparator())
            // Newest updatedAt comes first; a missing timestamp counts as Long.MIN_VALUE, so those
            // books go last.
            recent -> books.sortedWith(TimestampComparator())
            random -> books.shuffled()
            // read and unread split the same list by the finished id set, so each book lands in
            // exactly one of them.
            read -> books.filter { finished.contains(it.id) }
            unread -> books.filter { !finished.contains(it.id) }
            else -> emptyList()
        }

        /** Orders names by collation; where two share the text before their first number, the numbers compare by value. */
        val comparator: Comparator<String> = Comparator { a, b ->
            var index = 0
            // index ends as the length of a's leading non-digit text, which is where a's first
            // digit run starts.
            val ia = a.takeWhile { c -> c !in '0'..'9' }.also { index = it.length }
            val ib = b.takeWhile { c -> c !in '0'..'9' }
            // Because ia equals ib, both strings have the same prefix length, so index is valid in
            // both; the length checks make sure each string has a digit there.
            if (ia == ib && index < a.length && index < b.length) {
                // BigInteger avoids overflow on long digit runs. For "Vol 2" against "Vol 10", it
                // compares 2 with 10, so "Vol 2" comes first.
                val na = a.drop(index).takeWhile { c -> c in '0'..'9' }.toBigIntegerOrNull()
                val nb = b.drop(index).takeWhile { c -> c in '0'..'9' }.toBigIntegerOrNull()
                if (na != null && nb != null && na.compareTo(nb) != 0) return@Comparator na.compareTo(nb)
            }
            // This runs when the prefixes differ or the numbers are equal; strings that differ
            // only in case can compare as equal here.
            collator.compare(a, b)
        }

        /** How many books a section's groups hold, ordered for display. */
        fun groups(section: BrowseSection, books: List<BookRecord>): List<Group> {
            val counts = mutableMapOf<String, Int>()
            for (book in books) {
                // A book counts once per group, however often a value repeats within it.
                for (value in groupValues(section, book).toSet()) counts[value] = (counts[value] ?: 0) + 1
            }
            // Ratings sort from highest to lowest; every other section uses the natural-name
            // comparator on the keys.
            val ordered = if (section == ratings) {
                counts.entries.sortedWith(NumericKeyComparator())
            } else {
                counts.entries.sortedWith(EntryKeyComparator(Comparator<String> { a, b -> comparator.compare(a, b) }))
            }
            return ordered.map { (key, count) -> Group(key, count) }
        }

        /** The books in one group, series in their own order. */
        fun group(books: List<BookRecord>, section: BrowseSection, value: String): List<BookRecord> {
            // value must match groupValues exactly, so format keys must be uppercase.
            val matching = books.filter { groupValues(section, it).contains(value) }
            return if (section == series) {
                // Series books sort by seriesIndex in ascending order; a missing index counts as
                // 0.0 and sorts first.
                matching.sortedWith(SeriesIndexComparator())
            } else {
                matching
            }
        }

        /**
         * SECONDARY strength treats accents as significant but ignores case; the collator is built
         * once from the default locale.
         */
        private val collator = Collator.getInstance(Locale.getDefault()).apply { strength = Collator.SECONDARY }

        /**
         * Curated sections yield no values, so groups returns nothing for them. Empty author names
         * and zero ratings never form a group.
         */
        private fun groupValues(section: BrowseSection, book: BookRecord): List<String> = when (section) {
            authors -> book.authors.filter { it.isNotEmpty() }
            publishers -> listOfNotNull(book.publisher)
            categories -> book.tags
            series -> listOfNotNull(book.series)
            ratings -> listOfNotNull(book.rating?.takeIf { it > 0 }?.toString())
            // Uppercasing merges "epub" and "EPUB" into one group.
            formats -> book.files.map { it.formatName.uppercase() }
            languages -> book.languages
            else -> emptyList()
        }
    }

    /** A group of books in one section: in authors, a book counts once per author. */
    data class Group(val value: String, val count: Int)

    private class HitCountComparator(private val hitCounts: Map<String, Long>) : Comparator<BookRecord> {
        /**
         * The arguments are swapped, which gives a descending order.
         */
        override fun compare(a: BookRecord, b: BookRecord): Int = compareValues(hitCounts[b.id], hitCounts[a.id])
    }

    private class RatingDescComparator : Comparator<BookRecord> {
        override fun compare(a: BookRecord, b: BookRecord): Int = compareValues(b.rating ?: 0, a.rating ?: 0)
    }

    private class TimestampComparator : Comparator<BookRecord> {
        override fun compare(a: BookRecord, b: BookRecord): Int = compareValues(b.updatedAt ?: Long.MIN_VALUE, a.updatedAt ?: Long.MIN_VALUE)
    }

    private class SeriesIndexComparator : Comparator<BookRecord> {
        override fun compare(a: BookRecord, b: BookRecord): Int = compareValues(a.seriesIndex ?: 0.0, b.seriesIndex ?: 0.0)
    }

    /**
     * Adapts a string comparator so it can sort map entries by key.
     */
    private class EntryKeyComparator(private val comparator: Comparator<String>) : Comparator<Map.Entry<String, Int>> {
        override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int = comparator.compare(a.key, b.key)
    }

    private class NumericKeyComparator : Comparator<Map.Entry<String, Int>> {
        /**
         * A non-numeric key counts as 0, so it sorts after every positive rating.
         */
        override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int =
            compareValues(b.key.toIntOrNull() ?: 0, a.key.toIntOrNull() ?: 0)
    }
}
