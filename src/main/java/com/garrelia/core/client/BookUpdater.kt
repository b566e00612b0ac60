package com.garrelia.core.client

import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.MediaInfo
import com.garrelia.core.model.BookRecord
import com.garrelia.core.sync.CatalogSync
import java.util.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Helpers for saving a book's metadata edits, locally or on the server.
 */
object BookUpdater {

    /** A server update's outcome: the saved record, the save's warnings, and
     *  the server's edit page (both null on the API path). */
    class UpdateResult(
        val record: BookRecord,
        val detail: String? = null,
        val client: BookMetadata? = null,
    )

    /** Whether [record] can be edited: a local or storage copy, or a book
     *  with a server id. */
    fun isLocal(record: BookRecord): Boolean =
        record.isLocal || record.isStorage || record.calibreId != null

    /** Whether [record] can be edited against [conn]: a local or storage
     *  copy, or a connection that has an API handler. */
    fun isLocalTo(record: BookRecord, conn: ServerConfig?): Boolean =
        record.isLocal || record.isStorage || conn?.handler != null

    /** The edit form's metadata for [record]: built from [knownRecord] for a
     *  local or storage copy, else fetched from the server through [conn]'s
     *  handler or its edit session. */
    suspend fun resolveRecord(
        record: BookRecord,
        conn: ServerConfig?,
        knownRecord: BookRecord?,
    ): BookMetadata {
        // Local and storage copies never go to the server, even when they have a server id.
        if (record.isLocal || record.isStorage) {
            val known = knownRecord
                ?: throw CalibreClientException.ServerError(
                    Localizer.localize("The book is no longer in the library.")
                )
            return BookMetadata.fromRecord(known)
        }
        val id = record.calibreId
        if (conn == null || id == null) {
            throw CalibreClientException.ServerError(
                Localizer.localize("Not connected to a server.")
            )
        }
        val handler = conn.handler
        if (handler != null) {
            val pair = handler.getBooks(listOf(id), conn.username).firstOrNull()
                ?: throw CalibreClientException.ServerError(
                    Localizer.localize("The server no longer has this book.")
                )
            return BookMetadata.fromRecord(pair.first, pair.second)
        }
        return try {
            conn.session.fetchEditPage(id)
        } catch (_: CalibreClientException.AccountRestricted) {
            throw CalibreClientException.ServerError(
                Localizer.localize("Your calibre-web account does not have permission to edit books.")
            )
        }
    }

    /** Type to value map of the identifiers that have both parts. */
    fun toIdentifierMap(list: List<BookIdentifier>): Map<String, String> =
        list.filter { it.type.isNotBlank() && it.value.isNotBlank() }
            .associate { it.type.trim() to it.value.trim() }

    /** The cover bytes for a save: the attached file if present, else the
     *  pending cover URL downloaded through [download] when it starts with a
     *  scheme. */
    suspend fun fetchCover(
        client: BookMetadata,
        attachedCover: AttachedFile?,
        download: suspend (String) -> ByteArray?,
    ): ByteArray? {
        if (attachedCover != null) return attachedCover.data
        val urlString = client.coverUrl.trim()
        return when {
            urlString.isEmpty() -> null
            // Only text that opens with a URI scheme such as "https:" is downloaded; a bare path
            // or file name yields no cover. A failed download throws, so the save stops instead of
            // dropping the cover.
            Regex("^[A-Za-z][A-Za-z0-9+.-]*:").containsMatchIn(urlString) ->
                download(urlString) ?: throw CalibreClientException.ServerError(
                    Localizer.localize("The cover could not be downloaded from that address.")
                )
            else -> null
        }
    }

    /** New cache record for a local save: the edit fields merged into
     *  [cached] with the identifiers applied, and [mediaInfo] applied when the
     *  record already had media or every one of its tracks is one of the
     *  record's files. Returns the record plus the cover bytes. */
    suspend fun buildRecordWithCover(
        client: BookMetadata,
        cached: BookRecord,
        attachedCover: AttachedFile?,
        mediaInfo: MediaInfo?,
        download: suspend (String) -> ByteArray?,
    ): Pair<BookRecord, ByteArray?> {
        val cover = fetchCover(client, attachedCover, download)
        // Identifiers are replaced by the map, so entries missing a type or value are dropped from
        // the record.
        var updated = client.normalizedCopy().mergeIntoRecord(cached)
            .copy(identifiers = toIdentifierMap(client.getIdentifiers()))
        val mediaExtensions = cached.files.map { it.fileName }.toSet()
        // Media is applied when the record already had media, or when every track names one of the
        // record's files. An empty track list never qualifies on its own.
        if (mediaInfo != null &&
            (cached.media != null ||
                (mediaInfo.tracks.isNotEmpty() &&
                    mediaInfo.tracks.all { it.file in mediaExtensions }))
        ) {
            updated = updated.copy(media = mediaInfo)
        }
        return updated to cover
    }

    /** New cache record and cover bytes for a server save: the edit fields
     *  merged into [cached] with the identifiers applied. The cover is the
     *  [attachedCover]'s data, else the pending cover download passed through
     *  [convertToJpeg] (the download itself when that returns null). */
    suspend fun buildRecordFromCover(
        client: BookMetadata,
        cached: BookRecord,
        attachedCover: AttachedFile?,
        download: suspend (String) -> ByteArray?,
        convertToJpeg: (ByteArray) -> ByteArray?,
    ): Pair<BookRecord, ByteArray?> {
        // An attached file is used as-is and never passed through conversion.
        var coverImage = attachedCover?.data
        if (coverImage == null) {
            fetchCover(client, null, download)?.let { data ->
                coverImage = convertToJpeg(data) ?: data
            }
        }
        val updated = client.normalizedCopy().mergeIntoRecord(cached)
            .copy(identifiers = toIdentifierMap(client.getIdentifiers()))
        return updated to coverImage
    }

    /** The metadata-search query: title and first author from [client], or
     *  from [book] when there is no [client], and the ISBN from
     *  [identifiers]. */
    fun buildQuery(
        book: BookRecord,
        client: BookMetadata?,
        identifiers: List<BookIdentifier>,
    ): MetadataQuery {
        val t = client?.title ?: book.title
        val a = client?.authors ?: book.authorsText
        // An empty author string gives an empty first author.
        val firstAuthor = a.split(" & ").firstOrNull().orEmpty()
        // An "Unknown" author is left out of the query.
        val authorForQuery = if (firstAuthor == "Unknown") "" else firstAuthor
        // The type match ignores case; the value is used untrimmed.
        val isbn = identifiers
            .firstOrNull { it.type.lowercase() == "isbn" }
            ?.value
            .orEmpty()
        return MetadataQuery(title = t, author = authorForQuery, isbn = isbn)
    }

    /** Merge a downloaded description into a copy of [client] as HTML
     *  comments, only when it differs from the book's [currentDescription],
     *  and apply the downloaded identifiers. */
    fun mergeDescription(
        client: BookMetadata,
        downloadedHtml: String,
        currentDescription: String,
        downloadedIdentifiers: List<BookIdentifier>,
    ): BookMetadata =
        client.copy().apply {
            // Comments are replaced only when the text differs exactly; identifiers are replaced
            // either way.
            if (currentDescription != downloadedHtml) {
                comments = HtmlHelper.htmlToParagraphs(downloadedHtml)
            }
            setIdentifiers(downloadedIdentifiers)
        }

    /** Save edits to the server: through [conn]'s API handler when it has
     *  one, else through its edit session. */
    suspend fun updateRecord(
        client: BookMetadata,
        record: BookRecord,
        conn: ServerConfig,
        attachedCover: AttachedFile?,
        download: suspend (String) -> ByteArray?,
        convertToJpeg: (ByteArray) -> ByteArray?,
    ): UpdateResult {
        val id = record.calibreId
            ?: throw CalibreClientException.ServerError(
                Localizer.localize("Not connected to a server.")
            )
        // API path: send the fields, with the cover as a data URL, and upsert
        // the returned row.
        val handler = conn.handler
        if (handler != null) {
            val cover = fetchCover(client, attachedCover, download)
            val fields = BookMetadata.toJson(client, record).toMutableMap()
            if (cover != null) {
                // The cover goes in as a base64 data URL under "cover"; with no cover the field is
                // not added.
                fields["cover"] = JsonPrimitive(
                    "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(cover)
                )
            }
            val (row, warnings) = handler.setFields(id, conn.username, JsonObject(fields))
            // The server already holds the edit by this point, so a failed sync is ignored and the
            // saved row is still returned.
            runCatching {
                val syncer = conn.syncer
                if (syncer is CatalogSync) {
                    syncer.upsertWithIdentifiers(row to warnings)
                } else {
                    syncer.upsertBook(row)
                }
            }
            // The returned record is tagged with the connection's address as its library id.
            return UpdateResult(row.copy(libraryID = conn.address))
        }

        // The coverUrl change above stays off the caller's [client].
        val save = client.copy()
        val local = attachedCover
            ?: save.coverUrl.trim().takeIf { it.isNotEmpty() }
                ?.let { download(it) }
                ?.let { convertToJpeg(it) }
                ?.let {
                    // The URL is cleared only on the copy, because the cover now travels as an
                    // uploaded file. If the download or the JPEG conversion fails, no file is
                    // attached, the URL is kept as entered, and nothing throws.
                    save.coverUrl = ""
                    AttachedFile("cover.jpg", "image/jpeg", it)
                }

        // The save runs before any refresh, so its warnings and edit page are always available for
        // the result.
        val result = conn.session.saveBook(save, id, local)

        // Refresh the record through sync; a failure falls through to the
        // edit page below.
        runCatching { BookSyncManager.removeBook(record, conn) }.getOrNull()?.let { refreshed ->
            return UpdateResult(refreshed, result.warnings, result.editPage)
        }

        // Update the known copy from the server's edit page.
        val server = result.editPage
        // Pieces are trimmed and empties dropped, e.g. "A & B & " gives ["A", "B"].
        fun split(s: String, sep: String) =
            s.split(sep).map { it.trim() }.filter { it.isNotEmpty() }
        // A non-numeric series index and a rating of 0 or less become null.
        val updated = record.copy(
            title = server.title,
            authors = split(server.authors, "&"),
            series = server.series.ifEmpty { null },
            seriesIndex = server.seriesIndex.toDoubleOrNull(),
            tags = split(server.tags, ","),
            publisher = server.publisher.ifEmpty { null },
            rating = if (server.rating > 0) server.rating else null,
            descriptionHTML = server.comments.ifEmpty { null },
        )
        // Upsert the updated row, without a library id, into the syncer.
        runCatching { conn.syncer.upsertBook(updated.copy(libraryID = null)) }
        return UpdateResult(updated.copy(libraryID = conn.address), result.warnings, result.editPage)
    }
}
