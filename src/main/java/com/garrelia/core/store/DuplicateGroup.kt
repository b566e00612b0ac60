package com.garrelia.core.store

import com.garrelia.core.model.BookRecord

/** Books whose names all matched, primary first. */
data class DuplicateGroup(val id: String, val books: List<BookRecord>) {
    /**
     * This throws on an empty list; findDuplicates only builds groups of two or more.
     */
    val firstBook: BookRecord get() = books[0]
}
