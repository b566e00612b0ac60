/*
 * Builds a serializable, named set of book keys from selected BookRecords, naming it by the single
 * book's title or by a localized count, and returns null for an empty selection.
 */
package com.garrelia.core.search

import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import kotlinx.serialization.Serializable

@Serializable
data class TextSearchBooks(val name: String, val keys: Set<String>) {

    /**
     * Name derivation:
     *  • 1 book → that book's title
     *  • >1 book → Localizer.localize("%1\$@ Selected Books")
     *  • 0 → null.
     */
    companion object {
        fun createFromBooks(books: List<BookRecord>): TextSearchBooks? {
            if (books.isEmpty()) return null
            val name = if (books.size == 1) {
                books[0].title
            } else {
                // For three books, the count 3 fills the format's first argument.
                Localizer.localize("%1\$@ Selected Books", books.size)
            }
            // Keys are collected into a set, so repeated records with the same key collapse into
            // one entry.
            return TextSearchBooks(name, books.map { it.key }.toSet())
        }

        /** Explicit-name variant. */
        fun createWithName(books: List<BookRecord>, name: String): TextSearchBooks? {
            // The given name is used whatever the book count.
            if (books.isEmpty()) return null
            return TextSearchBooks(name, books.map { it.key }.toSet())
        }
    }
}
