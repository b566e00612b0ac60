/*
 * Matches loans against a normalized text query and cuts a list into fixed pages of twenty.
 * paginateLoans counts pages of whatever list it receives, so filtering first makes the page count
 * follow the search.
 */
package com.garrelia.core.readers

import java.text.Normalizer

/**
 * Client-side search then fixed-size pages.
 */
object LoanPaging {
    const val PAGE_SIZE = 20

    private val DIACRITICS = Regex("\\p{M}+")

    /**
     * Case- and diacritic-insensitive contains across title, friend name, and
     * book authors.
     */
    fun filterLoans(loans: List<ReadersLoan>, query: String): List<ReadersLoan> {
        val needle = normalizeSearchText(query.trim())
        if (needle.isEmpty()) return loans
        return loans.filter { loan ->
            val haystacks = listOf(loan.title, loan.friend?.name ?: "") + loan.authors
            haystacks.any { normalizeSearchText(it).contains(needle) }
        }
    }

    /** Clamped [page] plus total pages for [loans]. */
    fun paginateLoans(loans: List<ReadersLoan>, page: Int): Page {
        // Ceiling division with a floor of one page: 41 loans give (41 + 19) / 20 = 3 pages, and
        // an empty list still gives one empty page.
        val pages = maxOf(1, (loans.size + PAGE_SIZE - 1) / PAGE_SIZE)
        val current = page.coerceIn(0, pages - 1)
        val from = current * PAGE_SIZE
        return Page(loans = loans.drop(from).take(PAGE_SIZE), page = current, pages = pages)
    }

    private fun normalizeSearchText(s: String): String {
        // NFD splits accented letters into a base letter plus combining marks, which DIACRITICS
        // strips, so "é" matches "e".
        val normalized = Normalizer.normalize(s, Normalizer.Form.NFD)
        return DIACRITICS.replace(normalized, "").lowercase()
    }

    data class Page(val loans: List<ReadersLoan>, val page: Int, val pages: Int)
}
