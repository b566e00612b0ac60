package com.garrelia.core.export

import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BookExporter(private val bookStore: BookStore) {

    /**
     * Writes every given book's files into a fresh work directory and reports progress
     * through [onProgress].
     */
    suspend fun exportBooks(books: List<BookRecord>, onProgress: ((String) -> Unit)?): ExportBatch {
        val workDir = createWorkDir("export")
        val nameBuilder = FileNameBuilder()
        val files = mutableListOf<File>()
        val failures = mutableListOf<String>()

        for ((index, book) in books.withIndex()) {
            onProgress?.invoke(
                if (books.size > 1) Localizer.localize("Preparing %1\$@ of %2\$@: %3\$@", index + 1, books.size, book.title)
                else Localizer.localize("Preparing %1\$@…", book.title)
            )
            // Recorded as a failure, but the loops below still run over the empty list and add
            // nothing.
            if (book.files.isEmpty()) {
                failures.add(Localizer.localize("%1\$@: the book has no files.", book.title))
            }
            // Files that share a format get numbered names (track of total), in the order the
            // bundler matches them, so their saved names do not collide.
            val trackNumbers = mutableMapOf<String, Pair<Int, Int>>()
            for (fmt in book.files.map { it.formatName }.distinct()) {
                val group = book.files.filter { !it.isCalibreHighlights && it.formatName == fmt }
                // Only formats with two or more files get numbered names. Three EPUB files become
                // track 1 of 3, 2 of 3 and 3 of 3, while a lone PDF keeps the plain name.
                if (group.size > 1) {
                    BookBundler.instance.matchTracks(group, book.media).forEachIndexed { i, bf ->
                        trackNumbers[bf.first.url] = (i + 1) to group.size
                    }
                }
            }
            for (file in book.files) {
                val name = trackNumbers[file.url]?.let { (track, total) ->
                    nameBuilder.buildNumberedFileName(book, file.formatName, track, total)
                } ?: nameBuilder.buildFileName(book, file.formatName)
                val destination = File(workDir, name)
                try {
                    val downloaded = bookStore.exportFile(book, file)
                    // A null result falls back to having the store write straight to the
                    // destination.
                    if (downloaded != null) {
                        withContext(Dispatchers.IO) { downloaded.copyTo(destination, overwrite = true) }
                    } else {
                        bookStore.saveFileTo(book, file, destination)
                    }
                    files.add(destination)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    failures.add("${book.title} (${file.formatName}): ${bookStore.describeError(e)}")
                }
            }
        }
        return ExportBatch(workDir, files, failures)
    }

}
