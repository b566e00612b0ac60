/*
 * Tests GoalEntry.finishedIn, which takes a ReadingLog's finished marks for one year, orders them
 * with the latest first, matches each to its library record by key, and gives a book no longer in
 * the library a placeholder title and no record.
 */
package com.garrelia.core.home

import com.garrelia.core.model.BookRecord
import java.time.LocalDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame

/** The books Home's reading goals count as finished this year. */
class GoalEntryTest {
    private fun book(id: String) = BookRecord(id = id, title = "Book $id", libraryID = "local:")

    @Test
    fun `the year's finished books come last finished first, with their records`() {
        val a = book("a")
        val b = book("b")
        val log = ReadingLog()
            .markFinished(a.key, LocalDateTime.of(2025, 3, 1, 10, 0))
            .markFinished(b.key, LocalDateTime.of(2025, 9, 1, 10, 0))
            .markFinished("other", LocalDateTime.of(2024, 12, 31, 10, 0))
        // The mark for "other" falls in 2024, so only a and b qualify. b was finished in
        // September, so it comes first.
        val rows = GoalEntry.finishedIn(log, 2025, listOf(a, b), "Gone")
        assertEquals(listOf(b.key, a.key), rows.map { it.id })
        assertSame(b, rows.first().record)
        // Each row's key() is the same as its id.
        assertEquals(rows.map { it.key() }, rows.map { it.id })
    }

    @Test
    fun `a finished book no longer in the library keeps its place without a record`() {
        val log = ReadingLog().markFinished("removed", LocalDateTime.of(2025, 5, 5, 8, 0))
        val row = GoalEntry.finishedIn(log, 2025, emptyList(), "Gone").single()
        assertNull(row.record)
        assertEquals("Gone", row.book.title)
        // Once the only mark is removed, the year yields no rows.
        assertEquals(emptyList(), GoalEntry.finishedIn(log.unmarkFinished("removed"), 2025, emptyList(), "Gone"))
    }
}
