package com.garrelia.core.search

import com.garrelia.core.model.BookRecord

/** Books sorted by library ([SearchFilters.textOf]), libraries in the order they first appear. */
class BookGrouper private constructor(val groups: List<Pair<String, List<BookRecord>>>) {
    companion object {
        fun group(books: List<BookRecord>): BookGrouper =
            BookGrouper(books.groupBy { SearchFilters.libraryOf(it) }.toList())
    }
}
