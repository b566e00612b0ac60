package com.garrelia.core.readers

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun fetchLoans(client: ReadersClient): ReadersLoans =
    client.request(method = "GET", path = "v1/loans", serializer = ReadersLoans.serializer())

internal suspend fun createLoan(client: ReadersClient, lender: Int, key: String): ReadersLoan =
    client.request(
        method = "POST", path = "v1/loans",
        body = buildJsonObject { put("lender", lender); put("key", key) },
        serializer = ReadersLoan.serializer(),
    )

/**
 * No body is sent. Only the loan id in the path selects the loan.
 */
internal suspend fun markLater(client: ReadersClient, loanId: Int): ReadersLoan =
    client.request(method = "POST", path = "v1/loans/$loanId/later", serializer = ReadersLoan.serializer())

/** Posts [url] as the loan's link. */
internal suspend fun linkLoan(client: ReadersClient, loanId: Int, url: String): ReadersLoan =
    client.request(
        method = "POST", path = "v1/loans/$loanId/link",
        body = buildJsonObject { put("url", url) },
        serializer = ReadersLoan.serializer(),
    )

/** Offer the book [key] to [borrower]; a null [days] is sent as JSON null. */
internal suspend fun offerLoan(
    client: ReadersClient, borrower: Int, key: String, title: String, authors: List<String>,
    days: Int?, includes: List<SettingsTab>,
): ReadersLoan =
    client.request(
        method = "POST", path = "v1/loans/offer",
        body = buildJsonObject {
            put("borrower", borrower); put("key", key); put("title", title)
            // Authors are sent as a JSON array of strings in list order.
            put("authors", JsonArray(authors.map { JsonPrimitive(it) }))
            // A null value is written as an explicit JSON null, so the key is always present.
            put("days", if (days != null) JsonPrimitive(days) else JsonNull)
            // Tabs go out by enum name. parseIncludes matches on the same names, so renaming an
            // entry breaks the round trip for stored loans.
            put("includes", JsonArray(includes.map { JsonPrimitive(it.name) }))
        },
        serializer = ReadersLoan.serializer(),
    )

/** Accept a loan request. */
internal suspend fun acceptLoan(client: ReadersClient, loanId: Int): ReadersLoan =
    client.request(method = "POST", path = "v1/loans/$loanId/accept", serializer = ReadersLoan.serializer())

/** Accept with chosen loan terms: [days] (null is sent as JSON null) and [includes] by tab name. */
internal suspend fun acceptLoanWithOptions(
    client: ReadersClient, loanId: Int, days: Int?, includes: List<SettingsTab>,
): ReadersLoan =
    client.request(
        method = "POST", path = "v1/loans/$loanId/accept",
        body = buildJsonObject {
            // This is the same endpoint as acceptLoan, but it sends a body. acceptLoan posts with
            // no body at all.
            put("days", if (days != null) JsonPrimitive(days) else JsonNull)
            put("includes", JsonArray(includes.map { JsonPrimitive(it.name) }))
        },
        serializer = ReadersLoan.serializer(),
    )

/** Decode a loan's `includes` strings back into tabs, dropping any this build doesn't model. Null decodes to an empty list. */
internal fun parseIncludes(loan: ReadersLoan): List<SettingsTab> =
    (loan.includes ?: emptyList()).mapNotNull { s -> SettingsTab.entries.firstOrNull { it.name == s } }

/**
 * These state changes send no body. The action is chosen only by the path suffix, and the updated
 * loan is decoded from the response.
 */
internal suspend fun declineLoan(client: ReadersClient, loanId: Int): ReadersLoan =
    client.request(method = "POST", path = "v1/loans/$loanId/decline", serializer = ReadersLoan.serializer())

internal suspend fun cancelLoan(client: ReadersClient, loanId: Int): ReadersLoan =
    client.request(method = "POST", path = "v1/loans/$loanId/cancel", serializer = ReadersLoan.serializer())

internal suspend fun returnLoan(client: ReadersClient, loanId: Int): ReadersLoan =
    client.request(method = "POST", path = "v1/loans/$loanId/return", serializer = ReadersLoan.serializer())

internal suspend fun confirmDelivery(client: ReadersClient, loanId: Int): ReadersLoan =
    client.request(method = "POST", path = "v1/loans/$loanId/delivered", serializer = ReadersLoan.serializer())

/** Send a signal of [kind] with payload [data] for a loan. Returns the signal id from the response. */
internal suspend fun sendSignal(client: ReadersClient, loanId: Int, kind: String, data: String): Int =
    client.request(
        method = "POST", path = "v1/loans/$loanId/signal",
        body = buildJsonObject { put("kind", kind); put("data", data) },
        serializer = LoanSignalID.serializer(),
    ).id

/** Fetch signals for a loan after the cursor [after]. */
internal suspend fun fetchSignals(client: ReadersClient, loanId: Int, after: Int): ReadersSignals =
    client.request(
        method = "GET", path = "v1/loans/$loanId/signal",
        query = mapOf("after" to after.toString()),
        serializer = ReadersSignals.serializer(),
    )
