package com.garrelia.core.readers

/** GET v1/home — the home shelves. */
suspend fun getHome(client: ReadersClient): ReadersHome =
    client.request("GET", "v1/home", serializer = ReadersHome.serializer())

/**
 * GET v1/home/{shelf} — the books on one shelf, with [limit] sent as the `limit`
 * query parameter. Unwrapped to the plain list.
 */
suspend fun listBooks(client: ReadersClient, shelf: HomeSection, limit: Int): List<ReadersBook> =
    client.request(
        "GET",
        "v1/home/${shelf.name}",
        query = mapOf("limit" to "$limit"),
        serializer = ListedBooks.serializer(),
    ).books
