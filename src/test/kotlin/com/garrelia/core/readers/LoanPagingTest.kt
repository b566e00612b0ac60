/*
 * Tests LoanPaging. filterLoans narrows loans by a search word, and paginateLoans cuts the result
 * into pages, bringing an out-of-range page request back within range.
 */
package com.garrelia.core.readers

import kotlin.test.Test
import kotlin.test.assertEquals

/** The lent and borrowed books found by a search and shown twenty a page. */
class LoanPagingTest {
    private fun loan(id: Int, title: String, friend: String = "Bob", authors: List<String> = emptyList()) =
        ReadersLoan(id = id, title = title, friend = ReadersPerson(id = 2, name = friend), authors = authors)

    @Test
    fun `a search finds title, author or friend without minding case or accents`() {
        // Accents appear in a title and in a friend's name, and both are searched without the
        // accents.
        val loans = listOf(loan(1, "Élan Vital", authors = listOf("Henri Bergson")), loan(2, "Dune"), loan(3, "Emma", friend = "Zoë"))
        assertEquals(listOf(1), LoanPaging.filterLoans(loans, "elan").map { it.id })
        assertEquals(listOf(1), LoanPaging.filterLoans(loans, "BERG").map { it.id })
        assertEquals(listOf(3), LoanPaging.filterLoans(loans, "zoe").map { it.id })
        // A query of only spaces returns the list unchanged.
        assertEquals(loans, LoanPaging.filterLoans(loans, "  "))
    }

    @Test
    fun `pages hold twenty, and a page past the end shows the last`() {
        val loans = (1..41).map { loan(it, "Book $it") }
        val first = LoanPaging.paginateLoans(loans, 0)
        // 41 loans at twenty a page need three pages, and the last page holds one loan.
        assertEquals(3, first.pages)
        assertEquals((1..20).toList(), first.loans.map { it.id })
        // Pages are counted from 0, so page 9 is past the end and is brought back to page 2, the
        // last one.
        val past = LoanPaging.paginateLoans(loans, 9)
        assertEquals(2, past.page)
        assertEquals(listOf(41), past.loans.map { it.id })
        // An empty list still reports one page, not zero.
        assertEquals(1, LoanPaging.paginateLoans(emptyList(), 0).pages)
    }
}
