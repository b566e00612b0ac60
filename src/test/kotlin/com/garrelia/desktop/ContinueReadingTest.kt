/*
 * Checks how continueReadingBooks picks and orders books for Home's Continue Reading row from
 * their reading places, pins and hidden set, and how the count caps the row.
 */
package com.garrelia.desktop

import com.garrelia.core.model.BookRecord
import kotlin.test.Test
import kotlin.test.assertEquals

/** Which books Home's Continue Reading row shows, and in which order. */
class ContinueReadingTest {
    /**
     * Books differ only in id; places, pins and hides are keyed by each book's key, not its id.
     */
    private fun book(id: String) = BookRecord(id = id, title = "Book $id", libraryID = "local:")

    @Test
    fun `pinned books lead, then the last opened, then the finished ones, without hidden or untouched ones`() {
        val books = listOf("a", "b", "c", "d", "e", "f").map(::book)
        val key = books.associate { it.id to it.key }
        val places = mapOf(
            key.getValue("a") to ReadingPlace(fraction = 0.2, at = 100),
            key.getValue("b") to ReadingPlace(fraction = 0.5, at = 300),
            key.getValue("c") to ReadingPlace(fraction = 1.0, at = 400),
            key.getValue("d") to ReadingPlace(fraction = 0.1, at = 500),
            key.getValue("e") to ReadingPlace(at = 600, untouched = true),
        )
        // Traced: f is pinned with no place and leads; b (at 300) comes before a (at 100); c is
        // finished at fraction 1.0 and falls after them, though it was opened at 400; d is hidden
        // although it is the latest, and e is untouched, so both are dropped.
        val shown = continueReadingBooks(
            books = books,
            places = places,
            pinned = listOf(key.getValue("f")),
            hidden = setOf(key.getValue("d")),
            count = 12,
        )
        assertEquals(listOf("f", "b", "a", "c"), shown.map { it.id })
    }

    @Test
    fun `the row keeps at most the chosen number of books`() {
        val books = (1..5).map { book("$it") }
        // The index gives the places at 0 to 4, so book 5 was opened last.
        val places = books.mapIndexed { index, it -> it.key to ReadingPlace(fraction = 0.3, at = index.toLong()) }.toMap()
        val shown = continueReadingBooks(books, places, pinned = emptyList(), hidden = emptySet(), count = 2)
        assertEquals(listOf("5", "4"), shown.map { it.id })
        // A count of 0 yields an empty row.
        assertEquals(emptyList(), continueReadingBooks(books, places, emptyList(), emptySet(), 0))
    }
}
