package com.garrelia.core.export

import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BookExporter(
    private val client: CalibreClient,
    private val errorFormatter: BookStore
) {
    /** Exports books in the given format and returns the export folder, the exported files and the failures. */
    suspend fun exportBooks(
        books: List<BookRecord>,
        format: ExportFormat,
        onProgress: ((String) -> Unit)?
    ): ExportBatch {
        return when (format) {
            ExportFormat.calibreLibrary -> {
                val exportFolder = createWorkDir("export")
                val fetchedFolder = File(exportFolder, "fetched")
                fetchedFolder.mkdirs()
                val libraryBooks = mutableListOf<LibraryBook>()
                val failures = mutableListOf<String>()
                // Each book is fetched into its own numbered folder; a failed book is reported and skipped.
                for ((index, record) in books.withIndex()) {
                    onProgress?.invoke(
                        if (books.size > 1) {
                            Localizer.localize("Preparing %1\$@ of %2\$@: %3\$@", index + 1, books.size, record.title)
                        } else {
                            Localizer.localize("Preparing %1\$@…", record.title)
                        }
                    )
                    try {
                        // Each book gets a folder named by its position in the list, so books with
                        // the same title never share a folder.
                        val (book, bookFailures) = downloadBookFiles(record, File(fetchedFolder, index.toString()))
                        failures.addAll(bookFailures)
                        libraryBooks.add(book)
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown so it stops the whole export instead of being
                        // recorded as one book's failure.
                        throw error
                    } catch (error: Exception) {
                        // A book that throws is left out of the library; the rest still export.
                        failures.add("${record.title}: ${errorFormatter.describeError(error)}")
                    }
                }

                onProgress?.invoke(Localizer.localize("Writing the library database…"))
                val libraryFolder = File(File(exportFolder, "library"), Localizer.localize("Calibre Library"))
                try {
                    failures.addAll(withContext(Dispatchers.IO) {
                        CalibreLibraryWriter(libraryFolder, errorFormatter).write(libraryBooks)
                    })
                    // The fetched files are deleted only after the library is written; if writing
                    // throws, they stay in the export folder.
                    withContext(Dispatchers.IO) {
                        fetchedFolder.deleteRecursively()
                    }
                    ExportBatch(
                        folder = exportFolder,
                        files = listOf(libraryFolder),
                        failures = failures
                    )
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // An empty file list marks a failed library write, and the ZIP branch checks
                    // for exactly that.
                    ExportBatch(
                        folder = exportFolder,
                        files = emptyList(),
                        failures = failures + errorFormatter.describeError(error)
                    )
                }
            }
            ExportFormat.calibreLibraryZip -> {
                val folderBatch = exportBooks(books, ExportFormat.calibreLibrary, onProgress)
                // With no library folder there is nothing to zip, so the batch is returned as is,
                // with its failures.
                val library = folderBatch.files.firstOrNull() ?: return folderBatch

                onProgress?.invoke(Localizer.localize("Making the ZIP file…"))
                val zipFolder = File(folderBatch.folder, "zip")
                val zipFile = File(zipFolder, "${library.name}.zip")
                try {
                    withContext(Dispatchers.IO) {
                        FolderZipper.zipFolderAndDelete(zipFile, library)
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    return ExportBatch(
                        folder = folderBatch.folder,
                        files = emptyList(),
                        failures = folderBatch.failures + errorFormatter.describeError(error)
                    )
                }

                ExportBatch(
                    folder = folderBatch.folder,
                    files = listOf(zipFile),
                    failures = folderBatch.failures
                )
            }
            ExportFormat.zip -> {
                // Highlight files are left out; the set holds every other format found in any of
                // the books.
                val zipFormats = books
                    .flatMap { record -> record.files.filterNot { it.isCalibreHighlights }.map { it.formatName } }
                    .toSet()
                val zipChoice = ShareChoice(
                    zipFormats,
                    exportFormat = ExportFormat.zip
                )
                exportBooks(books, zipChoice, onProgress)
            }
            ExportFormat.files -> exportBooks(books, onProgress)
        }
    }

    /** The formats in these books in preferred order, with how many books have each and the most copies of one. */
    fun buildExportPlan(books: List<BookRecord>): List<Triple<String, Int, Int>> {
        val counts = linkedMapOf<String, Pair<Int, Int>>()
        books.forEach { record ->
            BookBundler.countFormats(record).forEach { (format, copies) ->
                val current = counts[format]
                /**
                 * The first value counts books having the format and the second keeps the largest
                 * copy count. For example, a book with two EPUBs and another with one gives epub
                 * to (2, 2).
                 */
                counts[format] = (current?.first ?: 0) + 1 to maxOf(current?.second ?: 0, copies)
            }
        }
        val order = listOf(
            BookFormat.epub, BookFormat.kepub, BookFormat.azw3, BookFormat.mobi,
            BookFormat.pdf, BookFormat.cbz, BookFormat.djvu, BookFormat.txt
        )
        return counts.keys.withIndex()
            .sortedWith(compareBy({ order.indexOf(BookFormat.fromFilename("a.${it.value}")).let { idx -> if (idx < 0) 99 else idx } }, { it.index }))
            .map { it.value }
            .map { Triple(it, counts.getValue(it).first, counts.getValue(it).second) }
    }

    fun matchingFormats(bundle: BookRecord, chosen: Set<String>): List<String> {
        val available = BookBundler.countFormats(bundle).map { it.first }
        val match = available.filter { format -> chosen.any { it.equals(format, ignoreCase = true) } }
        // When none of the chosen formats match, the book's first format is used; a book with no
        // formats gives an empty list.
        return match.ifEmpty { available.take(1) }
    }
}
