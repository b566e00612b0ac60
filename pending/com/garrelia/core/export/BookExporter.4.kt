package com.garrelia.core.export

import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BookExporter(private val errorFormatter: BookFilePreparer) {

    /**
     * Exports [books] to a newly created working folder and returns the created files.
     * [callback] receives per-step progress text
     */
    suspend fun exportBooks(
        books: List<BookRecord>,
        choice: ShareChoice,
        callback: ((String) -> Unit)? = null,
    ): ExportBatch {
        // Calibre library exports keep every book but narrow its files to the chosen formats, so a
        // book may reach the library export with no files.
        if (choice.kind == ExportFormat.calibreLibrary ||
            choice.kind == ExportFormat.calibreLibraryZip) {
            val filtered = books.map { book ->
                val matching = matchingFormats(book, choice.formats).toSet()
                book.copy(files = book.files.filter { it.formatName in matching })
            }
            return exportBooks(filtered, choice.kind, callback)
        }
        val workDir = createWorkDir("export")
        val allFiles = mutableListOf<Pair<File, String>>()
        val errors = mutableListOf<String>()
        val fileNames = mutableSetOf<String>()
        val temp = File(workDir, "books")

        // The temporary books folder is removed on every way out, including failures.
        try {
            books.forEachIndexed { i, book ->
                callback?.invoke(
                    if (books.size > 1) Localizer.localize("Preparing %1\$@ of %2\$@: %3\$@", i + 1, books.size, book.title)
                    else Localizer.localize("Preparing %1\$@…", book.title)
                )
                val formats = matchingFormats(book, choice.formats)
                if (formats.isEmpty()) {
                    errors.add(Localizer.localize("%1\$@: the book has no files.", book.title)); return@forEachIndexed
                }
                val (files, problems) = errorFormatter.planExport(
                    book, formats, choice.details, choice.notes, choice.theme, choice.fonts,
                    File(temp, i.toString()),
                )
                errors.addAll(problems)
                val firstFile = files.firstOrNull() ?: return@forEachIndexed
                val bookFolderName = firstFile.parentFile.name
                // The same name set is passed for every book, so names already used by earlier
                // books are known.
                allFiles.addAll(buildFileNames(bookFolderName, files, choice.kind, fileNames))
            }

            if (allFiles.isEmpty()) { return ExportBatch(workDir, emptyList(), errors) }

            // The files export copies the prepared books into the export folder, without a ZIP step.
            if (choice.kind == ExportFormat.files) {
                val copied = mutableListOf<File>()
                for ((source, relativePath) in allFiles) {
                    val destination = File(workDir, relativePath)
                    // An existing destination is skipped without adding an error.
                    if (destination.exists()) continue
                    try {
                        withContext(Dispatchers.IO) { CopyPathJob(source, destination).runTyped(this) }
                        copied.add(destination)
                    } catch (e: Exception) {
                        errors.add(errorFormatter.describeError(e))
                    }
                }
                return ExportBatch(workDir, copied, errors)
            }

            // ZIP export
            callback?.invoke(Localizer.localize("Making the ZIP file…"))
            // For example, three books give "3 books.zip".
            val baseName = if (books.size == 1) books[0].title else Localizer.localize("%1\$@ books", books.size)
            val safeName = FileNames.sanitize(baseName)
            val zipDirSelected = File(workDir, "zip")
            // If sanitizing leaves an empty name, "Books.zip" is used.
            val fileName = if (safeName.isEmpty()) "Books" else safeName
            val dest = File(zipDirSelected, "$fileName.zip")
            return try {
                withContext(Dispatchers.IO) { ZipEntriesJob(dest, allFiles).runTyped(this) }
                ExportBatch(workDir, listOf(dest), errors)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ExportBatch(workDir, emptyList(), errors + errorFormatter.describeError(e))
            }
        } finally {
            // Only the temporary books folder is deleted; the work folder holds the returned
            // files.
            withContext(Dispatchers.IO) { DeleteTempTreeJob(temp).runTyped(this) }
        }
    }
}
