package com.garrelia.core.export

import com.garrelia.core.client.BookSyncManager
import com.garrelia.core.client.CalibreClientException
import com.garrelia.core.client.ServerConfig
import com.garrelia.core.localization.Localizer.localize as loc
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Copies a library book's files to a server and applies the chosen duplicate policy.
// Members used here and declared elsewhere in the class:
//   suspend fun readFileBytes(file: File): ByteArray
//   suspend fun pushMetadata(book: LibraryBook, id: Int, config: ServerConfig): String?
//   suspend fun setSeriesIndex(id: Int, placement: CopyPlacement?, config: ServerConfig)
//   suspend fun addTag(tag: String, id: Int, config: ServerConfig)
//   fun collectFiles(book: LibraryBook, file: File): List<Triple<String, File, String>>
class BookExporter {

    /** Sends the book's files to the server as the duplicate resolution asks and returns a status message. */
    private suspend fun copyIntoBook(
        book: LibraryBook,
        file: File,
        config: ServerConfig,
        resolution: DuplicateResolution,
        targetName: String,
        placement: CopyPlacement?
    ): String {
        // Gathering the files touches the disk, so it runs on the IO dispatcher.
        val files = withContext(Dispatchers.IO) { collectFiles(book, file) }
        when (resolution) {
            is DuplicateResolution.AddMissingFormats -> {
                val remoteId = resolution.existing.id
                    ?: throw CalibreClientException.ServerError(loc("The server no longer has this book."))
                val existing = resolution.existing.formats
                    .map { it.formatName.uppercase() }
                    .toSet()
                // Server format names are upper-cased before comparing, so a file matches only
                // when its first element is already upper case.
                val additions = files.filter { it.first !in existing }
                additions.forEach { (_, targetFile, _) ->
                    BookSyncManager.sendBookFile(
                        targetFile.name, readFileBytes(targetFile), remoteId, config)
                }
                // Tag the book with the placement's category, if one is set.
                placement?.category?.takeIf { it.isNotEmpty() }
                    ?.let { addTag(it, remoteId, config) }
                // The series index is set even when no format was added.
                setSeriesIndex(remoteId, placement, config)

                // An empty addition list still returns a normal message, and the tag and series
                // index above are applied anyway.
                return if (additions.isEmpty()) {
                    loc("“%1\$@” has every format of this book already.", targetName)
                } else {
                    loc("Added %1\$@ to the book in “%2\$@”.",
                        additions.joinToString(", ") { it.first }, targetName)
                }
            }

            is DuplicateResolution.Replace -> {
                // A missing remote id throws rather than uploading a new book.
                val remoteId = resolution.existing.id
                    ?: throw CalibreClientException.ServerError(loc("The server no longer has this book."))
                files.forEach { (_, targetFile, _) ->
                    BookSyncManager.sendBookFile(
                        targetFile.name, readFileBytes(targetFile), remoteId, config)
                }
                val detail = pushMetadata(book, remoteId, config)
                setSeriesIndex(remoteId, placement, config)
                return loc("Replaced the book in “%1\$@” with this copy.", targetName) +
                    (detail?.let { "\n$it" } ?: "")
            }

            // files must hold at least one entry, because files[0] throws otherwise.
            DuplicateResolution.KeepBoth -> {
                // The first file creates the new book on the server; the remaining
                // files are then added to it.
                val firstFile = files[0].second
                // A null id returns early, so the remaining files, the metadata and the series
                // index are never sent.
                val newId = BookSyncManager.uploadBook(
                    firstFile.name, readFileBytes(firstFile), config)
                    ?: return loc("Copied to “%1\$@”; the server read the details from the file.", targetName)

                // The first file is skipped because it already created the book.
                files.drop(1).forEach { (_, targetFile, _) ->
                    BookSyncManager.sendBookFile(
                        targetFile.name, readFileBytes(targetFile), newId, config)
                }
                val detail = pushMetadata(book, newId, config)
                setSeriesIndex(newId, placement, config)
                return loc("Copied to “%1\$@”.", targetName) + (detail?.let { "\n$it" } ?: "")
            }
        }
    }
}
