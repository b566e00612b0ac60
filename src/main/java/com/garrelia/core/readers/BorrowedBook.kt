/*
 * Serializable record of one loan, identified by an integer loanID.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * Only loanID is required; the other fields default to empty strings or null.
 */
@Serializable
data class BorrowedBook(
    val loanID: Int,
    val bookID: String = "",
    val title: String = "",
    val lender: String = "",
    val dueAt: String? = null,
    val waiting: String? = null,
)
