package com.garrelia.core.client

import com.garrelia.core.model.BookRecord
import com.garrelia.core.sync.SyncSource

/** Attach a file to an existing shelf row. It is added as a new format of that book's Calibre record — never as a new book. */
object LibrarySync {

    /**
     * Attach [data] as a new format to the server book that [book] refers to.
     *
     * The target book is [BookRecord.calibreId], never the file's name. When there is no server id
     * this throws. Returns the refreshed record after storing it through [syncer], or `null` when the
     * server gave none back.
     */
    suspend fun syncBook(
        book: BookRecord,
        fileName: String,
        data: ByteArray,
        client: CalibreTransport,
        uploader: CalibreClient?,
        format: String,
        syncer: SyncSource,
    ): BookRecord? {
        val target = book.calibreId
            ?: throw CalibreClientException.ClientError("Not connected to a server.")
        // A null record from either path returns null before anything is stored.
        val record = if (uploader != null) {
            val (export, _) = uploader.addBookFile(fileName, data, target, format)
            export
        } else {
            client.uploadFormat(target, fileName, data)
            // The upload's result is unused; the record is fetched again for this book.
            client.findBookEntry(book)
        } ?: return null
        // Keeps the local libraryID so the stored copy stays tied to this shelf row.
        val updated = record.copy(libraryID = book.libraryID)
        syncer.upsertBook(updated)
        return updated
    }
}
