package com.garrelia.core.readers

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// The reading log and wants on the server. Saving replaces them: upload your newest
// (up to 15), then store the covers the server asks for, keyed by content hash so each
// distinct image is sent once, not once per entry that uses it. Also fetches friends'
// logs and covers.

suspend fun uploadReadingList(client: ReadersClient, books: List<ReadersReadBook>): List<ReadersBook> =
    uploadBooks(client, books, "v1/me/reading", "readAt")

suspend fun uploadWantList(client: ReadersClient, books: List<ReadersReadBook>): List<ReadersBook> =
    uploadBooks(client, books, "v1/me/wants", "addedAt")

/** Uploads the newest [books] to [path], dating each under [dateKey], and returns the server's list. */
private suspend fun uploadBooks(
    client: ReadersClient,
    books: List<ReadersReadBook>,
    path: String,
    dateKey: String,
): List<ReadersBook> {
    // Newest first by readAt, capped at 15. For wants, readAt carries the time the book was added.
    val entries = books.sortedByDescending { it.readAt }.take(15)
    // Hash each cover once; the hash keys the cover both in the body and in its upload.
    val coverKeys = entries.associateWith { book -> book.cover?.let { CoverHasher.sha256Hex(it) } }
    val body = buildJsonObject {
        put("books", JsonArray(entries.map { book ->
            buildJsonObject {
                put("key", book.key)
                put("title", book.title)
                put("authors", JsonArray(book.authors.map(::JsonPrimitive)))
                // Sent as ISO-8601 UTC with milliseconds dropped, so ":20.123Z" becomes ":20Z".
                put(dateKey, Instant.ofEpochMilli(book.readAt).truncatedTo(ChronoUnit.SECONDS).toString())
                put("hideFriends", book.hideFromFriends)
                put("hideNearby", book.hideFromNearby)
                // Entries without a cover omit the key rather than sending null.
                coverKeys[book]?.let { put("cover", it) }
            }
        }))
    }
    val shared = client.request("PUT", path, body, serializer = SharedList.serializer())
    // The server asks only for covers it lacks, so other covers are not sent again.
    val needed = shared.needCovers.toSet()
    val sent = mutableSetOf<String>()
    entries.forEach { book ->
        val cover = book.cover ?: return@forEach
        val key = coverKeys[book] ?: return@forEach
        // sent.add returns false for a repeated hash, so an image shared by several entries
        // uploads once.
        if (key !in needed || !sent.add(key)) return@forEach
        // 0x89 is the first byte of the PNG signature. Anything else, or four bytes or fewer, is
        // sent as JPEG.
        val type = if (cover.size > 3 && cover[0] == 0x89.toByte()) "image/png" else "image/jpeg"
        client.requestBytes("PUT", "v1/covers/$key", bytes = cover, contentType = type)
    }
    return shared.books
}

suspend fun getFriendReading(client: ReadersClient, friendId: Int): ReadersFriendPage =
    client.request("GET", "v1/friends/$friendId/reading", serializer = ReadersFriendPage.serializer())

/** A cover by its key. */
suspend fun getCover(client: ReadersClient, key: String): ByteArray =
    client.requestBytes("GET", "v1/covers/$key")
