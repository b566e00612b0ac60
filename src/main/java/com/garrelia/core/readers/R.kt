/*
 * Wraps the device-book and heartbeat endpoints of the readers service, each function taking a
 * ReadersClient and holding no state of its own. Plain JSON calls go through request with a
 * serializer, while file transfers go through executeRequest with an upload or download file and a
 * parse step. Sending a book takes two separate calls, a metadata announcement and a file upload,
 * each keyed to the server's book record. On the receiving side the file is downloaded and then
 * either confirmed with its hash or declined.
 */
package com.garrelia.core.readers

import java.io.File
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object DeviceApi {

private fun String?.toInstant(): Instant? = this?.let { ReadersPromotion.parseInstant(it) }

internal suspend fun fetchDevices(client: ReadersClient): DeviceBookDevices =
    client.request(
        method = "GET",
        path = "v1/device-books/devices",
        serializer = DeviceBookDevices.serializer(),
    )

internal suspend fun fetchDeviceBooks(client: ReadersClient): DeviceBooksList =
    client.request(
        method = "GET",
        path = "v1/device-books",
        serializer = DeviceBooksList.serializer(),
    )

/** Announces a book for a target, with its metadata and optional cover. */
internal suspend fun uploadBook(
    client: ReadersClient,
    target: DeviceScope,
    kind: DeviceBook.ExportScope,
    fileName: String,
    byteSize: Long,
    sha256: String,
    title: String,
    authors: List<String>,
    coverJpeg: ByteArray?,
): DeviceBook = client.request(
    method = "POST",
    path = "v1/device-books",
    body = buildJsonObject {
        // The target serializes itself through its own toJson; the kind goes out as its wire
        // string.
        put("to", target.toJson())
        put("kind", kind.wire)
        put("name", fileName)
        put("size", byteSize)
        put("sha256", sha256)
        put(
            "book",
            buildJsonObject {
                put("title", title)
                // Authors become a JSON array of strings, so an empty list sends an empty array
                // rather than omitting the field.
                put("authors", JsonArray(authors.map { JsonPrimitive(it) }))
                // The cover key is present only when bytes are given, encoded as standard Base64.
                coverJpeg?.let { put("cover", Base64.getEncoder().encodeToString(it)) }
            },
        )
    },
    serializer = Announced.serializer(),
).book

/**
 * Streams the file by PUT and decodes the reply with the same Announced envelope as uploadBook,
 * returning its book.
 */
internal suspend fun uploadBookFile(
    client: ReadersClient,
    id: String,
    file: File,
    onProgress: (Long) -> Unit,
): DeviceBook = client.executeRequest(
    method = "PUT",
    path = "v1/device-books/$id/file",
    query = emptyMap(),
    upload = file,
    onProgress = onProgress,
    parse = { body -> ReadersClient.json.decodeFromString(Announced.serializer(), body).book },
)

/** Downloads the book's file into [destination] and returns it. */
internal suspend fun downloadBookFile(
    client: ReadersClient,
    id: String,
    destination: File,
): File = client.executeRequest(
    method = "GET",
    path = "v1/device-books/$id/file",
    query = emptyMap(),
    download = destination,
    parse = { destination },
)

/** Confirms the book was taken, sending the hash of the received file. */
internal suspend fun markTaken(client: ReadersClient, id: String, sha256: String): Boolean =
    client.request(
        method = "POST",
        path = "v1/device-books/$id/taken",
        body = buildJsonObject { put("sha256", sha256) },
        serializer = Removed.serializer(),
    ).removed

/**
 * Sends an empty JSON object as the body and returns the server's removed flag.
 */
internal suspend fun declineBook(client: ReadersClient, id: String): Boolean =
    client.request(
        method = "POST",
        path = "v1/device-books/$id/decline",
        body = buildJsonObject { },
        serializer = Removed.serializer(),
    ).removed

/**
 * The Removed reply is parsed but discarded, unlike in markTaken and declineBook.
 */
internal suspend fun deleteBook(client: ReadersClient, id: String) {
    client.request(
        method = "DELETE",
        path = "v1/device-books/$id",
        serializer = Removed.serializer(),
    )
}

internal suspend fun sendHeartbeat(
    client: ReadersClient,
    facets: Map<String, String>,
    takesBooks: Boolean,
): ReadersBeat = client.request(
    method = "POST",
    path = "v1/me/heartbeat",
    body = buildJsonObject {
        for ((key, value) in facets) put(key, value)
        // Written after the facets, so a facet named takesBooks is overwritten by this flag.
        put("takesBooks", takesBooks)
    },
    serializer = ReadersBeat.serializer(),
)
}
