package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * A book loan between the user and a friend.
 *
 * `role` is "borrower" (the default) or "lender". `friend` is the other
 * party of the loan, if known.
 */
@Serializable
data class ReadersLoan(
    val id: Int,
    val role: String = "borrower",
    val status: String = "requested",
    val friend: ReadersPerson? = null,
    val key: String = "",
    val title: String = "",
    val authors: List<String> = emptyList(),
    val cover: String? = null,
    val days: Int? = null,
    val requestedAt: String? = null,
    val fileName: String? = null,
    val fileSize: Long? = null,
    val deliveredAt: String? = null,
    val dueAt: String? = null,
    /** Optional list of what the loan includes. */
    val includes: List<String>? = null,
    /** Optional link for the loan. */
    val link: String? = null,
) {
    /**
     * Exact, case-sensitive match, so any role other than "lender", including unexpected values or
     * a different casing, reads as not lending, the same as the "borrower" default.
     */
    val isLender: Boolean get() = role == "lender"
    /** True once the loan has reached a final status. */
    val isFinished: Boolean
        get() = status in setOf("returned", "ended", "declined", "cancelled", "expired")
}
