package com.garrelia.core.client

import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import com.garrelia.core.sync.CatalogSync
import java.util.concurrent.CancellationException

/** Uploads, deletes and refreshes books on the configured server and keeps the local sync store in step. */
object BookSyncManager {

    /**
     * Whether the book has more than one file that is not a highlights file and [isActive] is set.
     */
    fun hasMultipleFormats(record: BookRecord, isActive: Boolean): Boolean {
        val count = record.files.count { !it.isCalibreHighlights }
        return count > 1 && isActive
    }

    /** Whether both conditions apply. */
    fun both(a: Boolean, b: Boolean): Boolean = a && b

    /** True for local books, or for server books when [pendingSync] is set. */
    fun isSyncNeeded(record: BookRecord, pendingSync: Boolean): Boolean {
        // A local book always needs sync, whatever `pendingSync` is.
        if (record.isLocal) return true
        return record.calibreId != null && pendingSync
    }

    /** Picks the library to upload the import into. */
    fun chooseLibraryType(libraryIds: List<String>, lastLibrary: String?, isCalibreServer: Boolean): String {
        // With more than one library, use the given one if set
        if (libraryIds.size > 1 && lastLibrary != null) return lastLibrary
        // Otherwise fall back to the default for the server type
        return if (isCalibreServer) "calibre" else "calibre-web"
    }

    /** Connection status: `true` ready, `false` when the account is restricted, `null` on other errors. */
    suspend fun checkConnected(config: ServerConfig): Boolean? = if (config.handler != null) {
        // With a handler, the book is reported as connected without any request to the server.
        true
    } else {
        try {
            config.session.fetchUsers()
            true
        } catch (e: CalibreClientException.AccountRestricted) {
            false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    /** Uploads the file as a new book. Returns the new id, or `null` if none was returned. */
    suspend fun uploadBook(name: String, data: ByteArray, config: ServerConfig): Int? = if (config.handler != null) {
        config.handler.addBook(name, data, config.username)
    } else {
        config.session.uploadBook(name, data)
    }

    /** Adds a single format to an existing book. */
    suspend fun sendBookFile(name: String, data: ByteArray, bookId: Int, config: ServerConfig) {
        if (config.handler != null) {
            config.handler.addBookFile(name, data, bookId, config.username)
        } else {
            config.session.uploadFormat(bookId, name, data)
        }
    }

    /**
     * Uploads every format of a book as one book. Stops if the first upload does
     * not return an id.
     */
    suspend fun syncAllFormats(
        record: BookRecord,
        config: ServerConfig,
        readFile: suspend (BookFile) -> Pair<String, ByteArray>,
    ) {
        val files = record.files.filter { !it.isCalibreHighlights }
        val first = files.firstOrNull()
            ?: throw CalibreClientException.ServerError(Localizer.localize("The book has no files."))
        val (name, data) = readFile(first)
        // Without an id, the remaining formats are not sent and no error is raised.
        val bookId = uploadBook(name, data, config) ?: return
        // Extra formats need the id from the first upload, so they are sent one at a time after
        // it.
        for (file in files.drop(1)) {
            val (fileName, fileData) = readFile(file)
            sendBookFile(fileName, fileData, bookId, config)
        }
    }

    /**
     * Removes a single format from a book, re-syncs it, and returns the refreshed
     * [BookRecord] (or `null` when it could not be re-read). Throws when the book
     * has only one format left.
     */
    suspend fun deleteFormat(file: BookFile, record: BookRecord, config: ServerConfig): BookRecord? {
        // Highlights files are not counted as formats. For example, an epub plus a highlights file
        // counts as 1, so the call throws.
        if (record.files.count { !it.isCalibreHighlights } <= 1) {
            throw CalibreClientException.ServerError(Localizer.localize("A book keeps at least one format. Delete the book instead."))
        }
        val bookId = record.calibreId
            ?: throw CalibreClientException.ServerError(Localizer.localize("Not connected to a server."))
        if (config.handler != null) {
            val refreshed = config.handler.removeFormat(file.formatName, bookId, config.username)
            return updateSyncState(refreshed, config)
        } else {
            config.session.deleteFormat(bookId, file.formatName)
            // On the session path, the book is re-read after the delete to return its current
            // state.
            return removeBook(record, config)
        }
    }

    /** Deletes the book on the server, then drops it from the local sync store. */
    suspend fun markBookDeleted(record: BookRecord, config: ServerConfig) {
        val bookId = record.calibreId
            ?: throw CalibreClientException.ServerError(Localizer.localize("Not connected to a server."))
        if (config.handler != null) {
            config.handler.deleteBooks(listOf(bookId), config.username)
        } else {
            config.session.deleteBook(bookId)
        }
        // The server delete has already happened, so a failure in the local store is ignored.
        runCatching { config.syncer.removeBooks(setOf(record.id)) }
    }

    /** Re-reads the book from the server and stores it locally; returns `null` when it cannot be read. */
    suspend fun removeBook(record: BookRecord, config: ServerConfig): BookRecord? {
        if (config.handler != null) {
            val id = record.calibreId
                ?: return null
            // Fetch the refreshed book, skipping if unavailable
            val refreshed = runCatching { config.handler.getBooks(listOf(id), config.username).firstOrNull() }
                .getOrNull() ?: return null
            return updateSyncState(refreshed, config)
        } else {
            val webBook = runCatching { config.session.findBookEntry(record) }.getOrNull() ?: return null
            runCatching {
                // The record is stored locally without a server id, but the returned copy carries
                // `config.address`.
                config.syncer.upsertBook(webBook.copy(libraryID = null))
            }
            return webBook.copy(libraryID = config.address)
        }
    }

    private suspend fun updateSyncState(
        refreshed: Pair<BookRecord, List<BookIdentifier>>,
        config: ServerConfig,
    ): BookRecord {
        // A failure in the local store is swallowed, and the refreshed record is still returned.
        runCatching {
            // Only a `CatalogSync` store also keeps the identifiers; other stores get just the
            // record.
            if (config.syncer is CatalogSync)
                config.syncer.upsertWithIdentifiers(refreshed)
            else
                config.syncer.upsertBook(refreshed.first)
        }
        return refreshed.first.copy(libraryID = config.address)
    }
}
