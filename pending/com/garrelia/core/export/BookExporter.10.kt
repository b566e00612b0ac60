package com.garrelia.core.export

import com.garrelia.core.client.AttachedFile
import com.garrelia.core.client.BookMetadata
import com.garrelia.core.client.ServerConfig
import com.garrelia.core.localization.Localizer
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class BookExporter(
    private val errorFormatter: BookStore,
) {
    companion object

    /** Sets a book's series index on the Calibre server. A no-op when there is no
     *  placement or it has no index, and when the server is reached through a connector. */
    private suspend fun setSeriesIndex(bookId: Int, span: CopyPlacement?, server: ServerConfig) {
        val index = span?.seriesIndex ?: return
        if (server.connector != null) return
        server.calibreClient.setSeriesIndex(bookId, index, true)
    }


    /** Add a tag, via the connector when the server has one, else via the Calibre
     *  edit page. Skipped if the book is not found or already carries it. */
    private suspend fun addTag(tag: String, bookId: Int, server: ServerConfig) {
        val t = tag
        val connector = server.connector
        if (connector != null) {
            val book = connector.listBooks(listOf(bookId), server.libraryId).firstOrNull()?.first
                ?: return
            // The list is sent only when the tag is new, so a repeated call leaves the book
            // unchanged.
            if (t in book.tags) return
            val proposed = book.tags + t
            val fields = mapOf("tags" to JsonArray(proposed.map { JsonPrimitive(it) }))
            connector.updateFields(bookId, server.libraryId, JsonObject(fields))
            return
        }
        val meta = server.calibreClient.fetchEditPage(bookId)
        // The edit page holds tags as one comma-separated string. Blank entries are dropped, so "
        // a, b ,," becomes [a, b] and an empty string gives no tags.
        val current = meta.tags.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        if (t in current) return
        meta.tags = (current + t).joinToString(", ")
        server.calibreClient.saveBookEdit(meta, bookId)
    }

    /** Push the record's metadata and cover to the server: as JSON fields through the
     *  connector when there is one, else through the Calibre edit page. It never
     *  aborts (except on cancellation) — returns null on success, or a message saying
     *  what failed so the caller can warn. */
    private suspend fun pushMetadata(metadata: LibraryBook, bookId: Int, server: ServerConfig): String? {
        val meta = BookMetadata.fromRecord(metadata.record)
        return try {
            val connector = server.connector
            if (connector != null) {
                val fields = BookMetadata.toJson(meta, metadata.record).toMutableMap()
                // Over the connector, the cover goes inline as a base64 JPEG data URI in the
                // "cover" field.
                metadata.cover?.let { fields["cover"] = JsonPrimitive("data:image/jpeg;base64," + Base64.getEncoder().encodeToString(it)) }
                connector.updateFields(bookId, server.libraryId, JsonObject(fields))
            } else {
                // The current edit page is loaded first, so any field not set below keeps its
                // server value when the page is saved.
                val existing = server.calibreClient.fetchEditPage(bookId)
                existing.title = meta.title
                existing.authors = meta.authors
                existing.tags = meta.tags
                existing.series = meta.series
                existing.seriesIndex = meta.seriesIndex
                existing.publisher = meta.publisher
                existing.pubdate = meta.pubdate
                existing.rating = meta.rating
                existing.comments = meta.comments
                // Identifiers are replaced only when the record has some, so an empty record
                // leaves the server's existing identifiers in place.
                if (meta.identifiers.isNotEmpty()) existing.identifiers = meta.identifiers
                val cover = metadata.cover?.let { AttachedFile("cover.jpg", "image/jpeg", it) }
                server.calibreClient.saveBookEdit(existing, bookId, cover)
            }
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val message = errorFormatter.describeError(e)
            Localizer.localize("Its details could not be set (%1\$@); the server read them from the file.", message)
        }
    }
}
