package com.garrelia.core.export

import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

class BookExporter(private val store: BookStore) {

    companion object

    /**
     * Loads a book's full metadata and cover and, if [copy] is set, downloads its
     * files into [workDir]. Returns the finished [LibraryBook] with its local files
     * attached, together with error messages.
     */
    suspend fun downloadBookFiles(
        bookIn: BookRecord,
        workDir: File,
        copy: Boolean = true
    ): Pair<LibraryBook, List<String>> {
        // book collects the refreshed metadata; bookIn stays the original and is what the cover,
        // file export, error text and addedAt read from.
        var book = bookIn
        if (book.isLocal) {
            // Reloads the stored record but keeps the caller's libraryID; if the store has no
            // record, the passed book is used as is.
            book = store.findBook(book.id)?.copy(libraryID = book.libraryID) ?: book
        } else {
            // Remote books: fetch the full metadata through the library's handler,
            // or fall back to the book's edit page.
            val ref = book.libraryID?.let { store.fetchRemote(it) }
            val handler = ref?.handler
            val id = book.calibreId
            if (ref != null && handler != null && id != null) {
                val parsed = try {
                    // Any failure here counts as no result, so the metadata stays as passed.
                    handler.getBooks(listOf(id), username = ref.username).firstOrNull()
                } catch (_: Throwable) { null }
                if (parsed != null) {
                    val (b, ids) = parsed
                    // Identifiers are replaced as a whole; the description is kept when the
                    // handler returns none.
                    book = book.copy(
                        title = b.title,
                        authors = b.authors,
                        series = b.series,
                        seriesIndex = b.seriesIndex,
                        tags = b.tags,
                        languages = b.languages,
                        publisher = b.publisher,
                        publishedAt = b.publishedAt,
                        rating = b.rating,
                        descriptionHTML = b.descriptionHTML ?: book.descriptionHTML,
                        serializers = ids.associate { it.type to it.value }
                    )
                }
            } else if (ref != null && id != null) {
                // Used only when the library has no handler: replaces identifiers and fills the
                // description only if it is empty.
                val editBook = try { ref.session.fetchEditPage(id) } catch (_: Throwable) { null }
                if (editBook != null) {
                    book = book.copy(serializers = editBook.identifiers.associate { it.type to it.value })
                    if (book.descriptionHTML.isNullOrEmpty() && editBook.comments.isNotEmpty()) {
                        book = book.copy(descriptionHTML = editBook.comments)
                    }
                }
            }
        }
        // Cover bytes, or null if they could not be loaded.
        val coverBytes = try { store.loadCover(bookIn) } catch (_: Throwable) { null }

        val fileNames = FileNameBuilder()
        val downloaded = mutableListOf<LibraryBook.LibraryFile>()
        val errors = mutableListOf<String>()
        if (copy) {
            for (file in bookIn.files) {
                try {
                    val existing = store.exportFile(bookIn, file)
                    if (existing != null) {
                        // The file is already available locally.
                        downloaded.add(LibraryBook.LibraryFile(file.format, existing, file.fileName))
                        continue
                    }
                    // Created only once a file actually has to be written.
                    workDir.mkdirs()
                    // The name comes from the refreshed book, not bookIn.
                    val out = File(workDir, fileNames.buildFileName(book, file.format))
                    store.saveFileTo(bookIn, file, out)
                    downloaded.add(LibraryBook.LibraryFile(file.format, out, file.fileName))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    errors.add("${bookIn.title} (${file.format}): ${store.describeError(e)}")
                }
            }
        }
        // Report books that have no files at all.
        if (bookIn.files.isEmpty() && copy) {
            errors.add(Localizer.localize("%1\$@: the book has no files.", bookIn.title))
        }
        // A missing addedAt becomes the current time in milliseconds.
        return LibraryBook(book, coverBytes, downloaded, bookIn.addedAt ?: System.currentTimeMillis()) to errors
    }

    private fun createWorkDir(prefix: String): File {
        val dir = File(store.tempDir, "$prefix-${UUID.randomUUID()}")
        dir.mkdirs()
        return dir
    }

}
