package com.garrelia.desktop

import com.garrelia.core.model.BookRecord

/** Orders books by title, ignoring case. */
class BookTitleComparator : Comparator<BookRecord> {
    /**
     * Titles differing only in case compare as equal, returning zero.
     */
    override fun compare(first: BookRecord, second: BookRecord): Int =
        first.title.lowercase().compareTo(second.title.lowercase())
}
