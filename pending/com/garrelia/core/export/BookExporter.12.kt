package com.garrelia.core.export

import com.garrelia.core.client.BookSyncManager
import com.garrelia.core.client.CalibreClientException
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import java.util.concurrent.CancellationException

class BookExporter(
    private val store: BookStore,
) {
    fun canDelete(book: BookRecord): Boolean =
        BookSyncManager.isSyncNeeded(book, !book.isStorage && store.hasCover(book))

    /** Deletes several books and returns one error message per book that could not be deleted. */
    suspend fun deleteBooks(books: List<BookRecord>): List<String> {
        val errors = mutableListOf<String>()
        var anyLocal = false
        for (book in books) {
            if (!canDelete(book)) {
                errors += Localizer.localize("%1\$@: cannot be deleted from here.", book.title)
                continue
            }
            if (book.isLocal) {
                store.updateBook(book); anyLocal = true
            } else {
                try {
                    deleteFromServer(book)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    errors += "${book.title}: ${store.describeError(e)}"
                }
            }
        }
        // Local changes are refreshed once after the loop rather than once per local book.
        if (anyLocal) store.refreshAll()
        return errors
    }

    suspend fun deleteBook(book: BookRecord) {
        if (book.isLocal) {
            store.updateBook(book); store.refreshAll()
        } else {
            deleteFromServer(book)
        }
    }

    // Marks the book deleted on its library's server, then rescans that library.
    private suspend fun deleteFromServer(book: BookRecord) {
        val libId = book.libraryID
            ?: throw CalibreClientException.ServerError(Localizer.localize("Not connected to a server."))
        val server = store.fetchRemote(libId)
            ?: throw CalibreClientException.ServerError(Localizer.localize("Not connected to a server."))
        BookSyncManager.markBookDeleted(book, server)
        // Rescans only after marking, so the scan sees the deletion.
        store.scanFolder(libId)
    }

    // True for two or more books from the same library and location that can all be deleted together.
    fun canDeleteAll(books: List<BookRecord>): Boolean {
        // A single book or an empty list is never a batch.
        if (books.size < 2) return false
        val s = books.first()
        if (!books.all { it.libraryID == s.libraryID && it.isLocal == s.isLocal }) return false
        // Local batches need no per-book check; remote ones need every book non-storage, with a
        // calibreId and a cover.
        return if (s.isLocal) true else books.all { !it.isStorage && it.calibreId != null && store.hasCover(it) }
    }

}
