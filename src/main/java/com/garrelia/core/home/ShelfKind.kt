package com.garrelia.core.home

import com.garrelia.core.model.BookRecord

/**
 * A shelf the home screen can create.
 *
 * [title] is what a created shelf is named; [filterBooks] decides which books
 * of the library belong on it.
 */
enum class ShelfKind(val title: String) {
    /** Opened in this app, most opened first. */
    hot("Hot Books"),

    /** Rated four stars or better in the library, highest first. */
    topRated("Top Rated Books"),

    /** The library's books, most recently updated first. */
    recent("Recently added Books"),

    /** The library's books in a random order. */
    random("Random Books"),

    /** Books you marked as finished. */
    read("Read Books"),

    /** The complement of [read]. */
    unread("Unread Books"),
    /**
     * The semicolon ends the entry list so that members can follow.
     */
    ;

    /**
     * Filter the library down to this shelf's books.
     *
     * @param opens book id to open count
     * @param finished the ids the device has marked as read
     */
    fun filterBooks(
        candidates: List<BookRecord>,
        opens: Map<String, Long>,
        finished: Set<String>,
    ): List<BookRecord> = when (this) {
        // Books never opened are dropped, so the comparator always finds a count for both books.
        hot -> candidates
            .filter { it.id in opens }
            .sortedWith(ByCountComparator(opens))
        read -> candidates.filter { it.id in finished }
        unread -> candidates.filter { it.id !in finished }
        topRated -> candidates
            .filter { (it.rating ?: 0) >= 4 }
            .sortedWith(ByRatingComparator())
        // A missing updatedAt counts as 0L and sorts after every dated book.
        recent -> candidates.sortedWith(ByRecentComparator())
        // The order is different on each call, so two calls can disagree.
        random -> candidates.shuffled()
    }

    /** The text shown while this shelf holds no books. */
    val emptyMessage: String get() = when (this) {
        hot -> "The books you open appear here, the latest first."
        read -> "Books you mark as finished appear here."
        else -> "Nothing here yet."
    }

    companion object {
        /** The kind of a created shelf, or null for a shelf we do not manage. */
        fun fromShelf(shelf: HomeShelf): ShelfKind? {
            // Source is matched against the enum name, so renaming an entry orphans existing
            // shelves.
            val name = shelf.list ?: return null
            return entries.find { it.name == name }
        }

        /** The library a created shelf draws from, or empty when there is none. */
        fun sourceOf(shelf: HomeShelf): String =
            if (shelf.list == null) "" else shelf.library ?: ""

        /** Build the [HomeShelf] for [kind], pinned to [library] unless it is empty. */
        fun buildShelf(kind: ShelfKind, library: String): HomeShelf =
            if (library.isEmpty()) {
                // With no library the id is, for hot, "list:local:hot", and no library is stored.
                HomeShelf("list:local:${kind.name}", kind.title, list = kind.name)
            } else {
                HomeShelf(
                    "list:$library:${kind.name}", kind.title,
                    library = library, list = kind.name,
                )
            }
    }

    private class ByCountComparator(private val opens: Map<String, Long>) :
        Comparator<BookRecord> {
        /**
         * b is compared before a so the order runs highest count first; ties keep their order.
         */
        override fun compare(a: BookRecord, b: BookRecord) =
            compareValues(opens[b.id], opens[a.id])
    }

    private class ByRatingComparator : Comparator<BookRecord> {
        /**
         * b is compared before a, so ratings run highest first.
         */
        override fun compare(a: BookRecord, b: BookRecord) =
            compareValues(b.rating ?: 0, a.rating ?: 0)
    }

    private class ByRecentComparator : Comparator<BookRecord> {
        override fun compare(a: BookRecord, b: BookRecord) =
            compareValues(b.updatedAt ?: 0L, a.updatedAt ?: 0L)
    }
}
