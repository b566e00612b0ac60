package com.garrelia.core.export

import com.garrelia.core.client.AttachedFile
import com.garrelia.core.client.BookMetadata
import com.garrelia.core.client.BookSyncManager
import com.garrelia.core.client.CalibreClientException
import com.garrelia.core.client.ServerConfig
import com.garrelia.core.localization.Localizer
import com.garrelia.core.localization.Localizer.localize as loc
import com.garrelia.core.media.MediaInfo
import com.garrelia.core.media.MediaKind2
import com.garrelia.core.media.MediaTrack
import com.garrelia.core.media.TrackOrganizer
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.store.DuplicateFinder
import com.garrelia.core.store.DuplicateGroup
import java.io.File
import java.text.Collator
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class BookExporter(val store: BookStore) {

    companion object {
        /**
         * Writes a new title and authors for [record] to the server, then reloads the record.
         * Authors are given as one string joined with " & ".
         * Falls back to a local copy with the new values when the reload returns nothing.
         */
        suspend fun updateTitleAndAuthors(
            record: BookRecord,
            session: ServerConfig,
            title: String,
            authors: String
        ): BookRecord {
            // Checked before any server call, so a record without a server id changes nothing.
            val bookId = record.calibreId
                ?: throw CalibreClientException.ServerError(Localizer.localize("Not connected to a server."))
            val editApi = session.handler
            if (editApi != null) {
                // Empty parts are dropped, so "A & & B" sends ["A", "B"].
                val authorList = authors.split(" & ").map { it.trim() }.filter { it.isNotEmpty() }
                editApi.setFields(
                    bookId,
                    session.username,
                    JsonObject(
                        mapOf(
                            "title" to JsonPrimitive(title),
                            "authors" to JsonArray(authorList.map { JsonPrimitive(it) })
                        )
                    )
                )
            } else {
                // No edit API: change the metadata object and upload it.
                val metadata = session.session.fetchEditPage(bookId)
                metadata.title = title
                // This path stores the joined string as given, without splitting.
                metadata.authors = authors
                session.session.saveBook(metadata, bookId)
            }
            return BookSyncManager.removeBook(record, session)
                ?: record.copy(title = title, authors = authors.split(" & ").map { it.trim() })
        }

        /**
         * Pairs each file with its path in the export. [baseName] gets a " (n)" suffix while
         * its lower-case form is already in [usedNames]; the chosen name is then added there.
         */
        fun buildFileNames(
            baseName: String,
            files: List<File>,
            layout: ExportFormat,
            usedNames: MutableSet<String>
        ): List<Pair<File, String>> {
            var name = baseName
            var counter = 2
            // Names are compared in lower case with Locale.ROOT, so "dune" blocks "Dune". With
            // "dune" and "dune (2)" used, "Dune" becomes "Dune (3)".
            while (usedNames.contains(name.lowercase(Locale.ROOT))) {
                name = "$baseName ($counter)"
                counter++
            }
            // Recording the chosen name makes later calls sharing this set pick another one.
            usedNames.add(name.lowercase(Locale.ROOT))
            return files.map { file ->
                if (layout != ExportFormat.files) {
                    file to "$name/${file.name}"
                } else {
                    // In the flat layout, cover and OPF are renamed to the book name so several
                    // books can share one folder.
                    when (file.name) {
                        "cover.jpg" -> file to "$name.jpg"
                        "metadata.opf" -> file to "$name.opf"
                        else -> file to if (file.name.startsWith(name)) file.name else "$name ${file.name}"
                    }
                }
            }
        }
    }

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
                    handler.getBooks(listOf(id), libraryId = ref.username).firstOrNull()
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
                        identifiers = ids.associate { it.type to it.value }
                    )
                }
            } else if (ref != null && id != null) {
                // Used only when the library has no handler: replaces identifiers and fills the
                // description only if it is empty.
                val editBook = try { ref.session.fetchEditPage(id) } catch (_: Throwable) { null }
                if (editBook != null) {
                    book = book.copy(identifiers = editBook.getIdentifiers().associate { it.type to it.value })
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
                        downloaded.add(LibraryBook.LibraryFile(file.formatName, existing, file.fileName))
                        continue
                    }
                    // Created only once a file actually has to be written.
                    workDir.mkdirs()
                    // The name comes from the refreshed book, not bookIn.
                    val out = File(workDir, fileNames.buildFileName(book, file.formatName))
                    store.saveFileTo(bookIn, file, out)
                    downloaded.add(LibraryBook.LibraryFile(file.formatName, out, file.fileName))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    errors.add("${bookIn.title} (${file.formatName}): ${store.describeError(e)}")
                }
            }
        }
        // Report books that have no files at all.
        if (bookIn.files.isEmpty() && copy) {
            errors.add(Localizer.localize("%1\$@: the book has no files.", bookIn.title))
        }
        // A missing addedAt becomes the current time in milliseconds.
        return LibraryBook(book, coverBytes, downloaded, bookIn.updatedAt ?: System.currentTimeMillis()) to errors
    }

    private fun createWorkDir(prefix: String): File {
        val dir = File(store.tempDir, "$prefix-${UUID.randomUUID()}")
        dir.mkdirs()
        return dir
    }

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
                    BookBundler.matchTracks(group, book.media).forEachIndexed { i, bf ->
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
                    val downloaded = store.exportFile(book, file)
                    // A null result falls back to having the store write straight to the
                    // destination.
                    if (downloaded != null) {
                        withContext(Dispatchers.IO) { downloaded.copyTo(destination, overwrite = true) }
                    } else {
                        store.saveFileTo(book, file, destination)
                    }
                    files.add(destination)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    failures.add("${book.title} (${file.formatName}): ${store.describeError(e)}")
                }
            }
        }
        return ExportBatch(workDir, files, failures)
    }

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
                        failures.add("${record.title}: ${store.describeError(error)}")
                    }
                }

                onProgress?.invoke(Localizer.localize("Writing the library database…"))
                val libraryFolder = File(File(exportFolder, "library"), Localizer.localize("Calibre Library"))
                try {
                    failures.addAll(withContext(Dispatchers.IO) {
                        LibraryExporter.exportLibrary(libraryBooks, libraryFolder, store::openDatabase)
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
                        failures = failures + store.describeError(error)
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
                        ZipFolderAndDeleteJob(zipFile, library).runTyped(this)
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    return ExportBatch(
                        folder = folderBatch.folder,
                        files = emptyList(),
                        failures = folderBatch.failures + store.describeError(error)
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
                    kind = ExportFormat.zip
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
            BookBundler.formatCounts(record).forEach { (format, copies) ->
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
            .sortedWith(compareBy({ order.indexOf(BookFormat.fromExtension(it.value)).let { idx -> if (idx < 0) 99 else idx } }, { it.index }))
            .map { it.value }
            .map { Triple(it, counts.getValue(it).first, counts.getValue(it).second) }
    }

    fun matchingFormats(bundle: BookRecord, chosen: Set<String>): List<String> {
        val available = BookBundler.formatCounts(bundle).map { it.first }
        val match = available.filter { format -> chosen.any { it.equals(format, ignoreCase = true) } }
        // When none of the chosen formats match, the book's first format is used; a book with no
        // formats gives an empty list.
        return match.ifEmpty { available.take(1) }
    }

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
                val (files, problems) = store.planExport(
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
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        errors.add(store.describeError(e))
                    }
                }
                return ExportBatch(workDir, copied, errors)
            }

            // ZIP export
            callback?.invoke(Localizer.localize("Making the ZIP file…"))
            // For example, three books give "3 books.zip".
            val baseName = if (books.size == 1) books[0].title else Localizer.localize("%1\$@ books", books.size)
            val safeName = FileNameBuilder.sanitize(baseName)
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
                ExportBatch(workDir, emptyList(), errors + store.describeError(e))
            }
        } finally {
            // Only the temporary books folder is deleted; the work folder holds the returned
            // files.
            withContext(Dispatchers.IO) { DeleteTempTreeJob(temp).runTyped(this) }
        }
    }

    /** The display name of a target; "calibre-web" for an account that has no stored name. */
    fun sourceName(target: CopyTarget): String = when (target) {
        is CopyTarget.Device -> Localizer.localize("Local Library")
        is CopyTarget.Server ->
            store.listAccounts().firstOrNull { it.first == target.account }?.second ?: "calibre-web"
    }

    /** The books a target shelf would gather. */
    private fun filterRecords(target: CopyTarget): List<BookRecord> =
        store.listBooks().filter { record ->
            when (target) {
                is CopyTarget.Device -> record.isLocal
                is CopyTarget.Server -> !record.isLocal && record.libraryID == target.account
            }
        }

    /**
     * Uses the same rule as filterRecords; the two must change together or the counts will
     * disagree with the shelves.
     */
    fun matches(record: BookRecord, target: CopyTarget): Boolean = when (target) {
        is CopyTarget.Device -> record.isLocal
        is CopyTarget.Server -> !record.isLocal && record.libraryID == target.account
    }

    /**
     * Whether the account may add books to the library, for a shelf that does not have the book yet.
     * `null` when the check could not be made.
     */
    private suspend fun canUpload(server: ServerConfig): Boolean? {
        val handler = server.handler
        // An account with a handler answers through it. Otherwise a failure of the session call
        // becomes null instead of an exception.
        if (handler != null) return handler.bookExists(server.username)
        return runCatching { server.session.canUpload() }.getOrNull()
    }

    /**
     * The shelves a book could go on: the local library and every account with a shelf.
     *
     * A destination where the book already is is omitted.
     */
    suspend fun shelfStatesFor(record: BookRecord): List<CopyDestination> {
        val destinations = mutableListOf<CopyDestination>()
        // A local book is already on the device, so the device is offered only for server books.
        if (!record.isLocal) {
            destinations.add(CopyDestination(CopyTarget.Device(), Localizer.localize("Local Library")))
        }
        for ((account, name) in store.listAccounts()) {
            // A server book is already in its own library.
            if (!record.isLocal && record.libraryID == account) continue
            // Accounts with no remote config are left out entirely instead of being shown
            // disabled.
            val server = store.fetchRemote(account) ?: continue
            val destination = if (store.isConnected(account)) {
                when (canUpload(server)) {
                    true -> CopyDestination(CopyTarget.Server(account), name)
                    false -> CopyDestination(
                        CopyTarget.Server(account), name, Localizer.localize("No upload permission"), false,
                    )
                    null -> CopyDestination(
                        CopyTarget.Server(account), name,
                        Localizer.localize("The upload permission could not be checked"), false,
                    )
                }
            } else {
                // A stored account that no longer exists is shown disabled, with its looked-up
                // name as the note.
                CopyDestination(CopyTarget.Server(account), name, store.connectionTitle(account), false)
            }
            destinations.add(destination)
        }
        return destinations
    }

    /** The shelves a set of books could go on, each noting how many of the books it already holds. */
    suspend fun shelfStatesForBooks(books: List<BookRecord>): List<CopyDestination> {
        val device = CopyTarget.Device()
        // The device entry always comes first and is never checked for permission.
        val destinations = mutableListOf(
            CopyDestination(
                device, sourceName(device),
                BookMessages.inLibraryStatus(books.count { matches(it, device) }, books.size),
            ),
        )
        for ((account, name) in store.listAccounts()) {
            val server = store.fetchRemote(account) ?: continue
            val target = CopyTarget.Server(account)
            val count = books.count { matches(it, target) }
            var destination = CopyDestination(
                target, name, BookMessages.inLibraryStatus(count, books.size),
            )
            if (!store.isConnected(account)) {
                destination = destination.copy(note = store.connectionTitle(account), isAvailable = false)
            } else if (count < books.size) {
                val found = canUpload(server)
                if (found != true) {
                    // Both false and null deselect the shelf. Only the branch below decides
                    // whether it stays enabled.
                    destination = destination.copy(takesCopies = false)
                    // Without a handler, books already in the account can still go on its shelves,
                    // so the entry stays enabled but unselected.
                    destination = if (count > 0 && server.handler == null) {
                        destination.copy(
                            note = Localizer.localize(
                                "No upload permission: only the %1\$@ in it can go on its shelves",
                                count,
                            ),
                        )
                    } else {
                        destination.copy(
                            note = when (found) {
                                false -> Localizer.localize("No upload permission")
                                else -> Localizer.localize("The upload permission could not be checked")
                            },
                            isAvailable = false,
                        )
                    }
                }
            }
            destinations.add(destination)
        }
        return destinations
    }

    /** The shelves of a target with their names. */
    suspend fun loadShelfEntries(target: CopyTarget): List<Pair<SendTarget, String>> = when (target) {
        is CopyTarget.Device -> store.listShelves().map { SendTarget.Device(it.first) to it.second }
        is CopyTarget.Server -> store.fetchRemote(target.account)
            ?.takeIf { it.handler == null }
            ?.let { server -> runCatching { server.session.fetchShelves() }.getOrNull() }
            .orEmpty()
            .map { shelf -> SendTarget.Server(shelf.id) to shelf.name }
    }

    /**
     * Whether a target may receive books: the device always, an account only when it is
     * known and has no handler.
     */
    fun isWritable(target: CopyTarget): Boolean = when (target) {
        is CopyTarget.Server -> store.fetchRemote(target.account)?.let { it.handler == null } ?: false
        is CopyTarget.Device -> true
    }

    /** The formats a target shelf would gather, locale aware and case insensitive. */
    fun listFormats(target: CopyTarget): List<String> {
        // SECONDARY strength tells letters and accents apart but ignores case, so "epub" and
        // "EPUB" sort next to each other. The set drops only exact duplicates, so both spellings
        // stay in the list.
        val collator = Collator.getInstance().apply { strength = Collator.SECONDARY }
        return filterRecords(target).flatMap { it.tags }.toSet().sortedWith(collator)
    }

    /**
     * Keeps non-local records that have files, none of which can be exported.
     */
    fun selectMatchedRecords(records: List<BookRecord>): List<BookRecord> =
        records.filter { r ->
            !r.isLocal && r.files.isNotEmpty() &&
                r.files.none { store.exportFile(r, it) != null }
        }

    /**
     * Copies every file of [book] into a new "named-" subdirectory of [workDir], under names built from the record.
     * Returns list of (formatUpper, file, sourcePath).
     */
    private fun extractNamedFiles(
        book: LibraryBook,
        workDir: File,
    ): List<Triple<String, File, String?>> {
        val namer = FileNameBuilder()
        // A fresh random directory per call keeps names from repeated exports into one workDir
        // from overwriting each other.
        val namedDir = File(workDir, "named-${java.util.UUID.randomUUID()}").also { it.mkdirs() }
        val results = ArrayList<Triple<String, File, String?>>()
        for (libFile in book.files) {
            val namedName = namer.buildFileName(book.record, libFile.format)
            val namedFile = File(namedDir, namedName)
            ProgressContext.Key.copyFile(libFile.file, namedFile)
            // Locale.ROOT keeps the case mapping independent of the device locale.
            val formatUpper = libFile.format.uppercase(java.util.Locale.ROOT)
            results.add(Triple(formatUpper, namedFile, libFile.source))
        }
        return results
    }

    /**
     * Pairs media tracks with named files by their original source path.
     * Returns the reordered file list (tracks-first order) and an updated MediaInfo
     * whose tracks use named filenames. Files not referenced by tracks are appended after.
     */
    private fun pairTracksWithFiles(
        namedFiles: List<Triple<String, File, String?>>,
        mediaInfo: MediaInfo?,
    ): Pair<List<File>, MediaInfo?> {
        if (mediaInfo == null) return Pair(namedFiles.map { it.second }, null)
        // With duplicate source paths, the last entry wins, so earlier duplicates end up among the
        // unreferenced files at the tail.
        val sourceToEntry = namedFiles
            .filter { it.third != null }
            .associateBy { it.third }
        val paired = mediaInfo.sortedTracks.mapNotNull { track ->
            val entry = sourceToEntry[track.file] ?: return@mapNotNull null
            val namedTrack = track.copy(file = entry.second.name)
            Pair(namedTrack, entry)
        }
        // When no track's file matches a source path, the file order and mediaInfo are returned
        // unchanged.
        if (paired.isEmpty()) return Pair(namedFiles.map { it.second }, mediaInfo)
        val referenced = paired.map { it.second }.toSet()
        // Matched files follow sortedTracks order; the rest keep their extraction order.
        val ordered = paired.map { it.second.second } +
            namedFiles.filter { it !in referenced }.map { it.second }
        // Tracks whose file matched no source path are dropped from the returned tracks.
        val updatedInfo = mediaInfo.copy(tracks = paired.map { it.first })
        return Pair(ordered, updatedInfo)
    }

    /**
     * Copies a book to the destination.
     *
     * Without [options] this first checks for duplicates and, finding any, returns [CopyResult.Duplicates]
     * without copying.
     *
     * @param profile Category to add to the book's tags and placement passed on to the copy.
     * @param syncOnCopy Refresh the destination after copying.
     * @param forceCopy Require the book's files even when the destination is not a server.
     * @param progress Receives progress messages.
     */
    suspend fun copyBook(
        record: BookRecord,
        destination: CopyTarget,
        options: DuplicateResolution? = null,
        profile: CopyPlacement? = null,
        syncOnCopy: Boolean = true,
        forceCopy: Boolean = true,
        progress: ((String) -> Unit)? = null,
    ): CopyResult {
        // Any non-null resolution skips the duplicate check. Null means the caller has not yet
        // chosen how to handle matches.
        if (options == null) {
            val duplicates = DuplicateFinder.findMatches(record, filterRecords(destination))
            if (duplicates.isNotEmpty()) return CopyResult.Duplicates(duplicates)
        }
        val fileName = sourceName(destination)
        progress?.invoke(Localizer.localize("Preparing %1\$@…", record.title))
        // Created only after the duplicate check, so that early return leaves no work directory to
        // remove.
        val tempFile = createWorkDir("copy")
        // A server copy always needs the book's files.
        val needBytes = forceCopy || (destination is CopyTarget.Server)
        try {
            val (fetched, unavailable) = downloadBookFiles(record, tempFile, copy = needBytes)
            // Add the profile's category to the book's tags unless it is already there.
            val category = profile?.category?.trim()
            // A blank category is dropped after trimming, and the match ignores case: "Fiction" is
            // not added when "fiction" is already a tag.
            val book = if (!category.isNullOrEmpty() && fetched.record.tags.none { it.equals(category, ignoreCase = true) }) {
                fetched.copy(record = fetched.record.copy(tags = fetched.record.tags + category))
            } else {
                fetched
            }
            // Fail when files are required but none were fetched.
            if (book.files.isEmpty() && needBytes) {
                // The first unavailability message, when there is one, gives a more specific
                // reason than the generic text.
                throw CalibreClientException.ServerError(unavailable.firstOrNull() ?: Localizer.localize("The book has no files."))
            }
            progress?.invoke(Localizer.localize("Copying to %1\$@…", fileName))
            val copied = when (destination) {
                is CopyTarget.Device -> withContext(Dispatchers.IO) {
                    // KeepBoth applies only when no duplicates were found, since a null resolution
                    // with matches has already returned.
                    applyAction(book, tempFile, options ?: DuplicateResolution.KeepBoth,
                        fileName, profile)
                }.also {
                    // Refresh the device after the copy when asked to.
                    if (syncOnCopy) store.refreshAll()
                }
                is CopyTarget.Server -> {
                    val connection = store.fetchRemote(destination.account)
                        ?: throw CalibreClientException.ServerError(Localizer.localize("Not connected to a server."))
                    copyIntoBook(book, tempFile, connection, options ?: DuplicateResolution.KeepBoth,
                        fileName, profile).also {
                        if (syncOnCopy) store.scanFolder(destination.account)
                    }
                }
            }
            // List the files that were not copied.
            val notice = if (unavailable.isEmpty()) copied
                else "$copied\n${Localizer.localize("Not copied:")}\n${unavailable.joinToString("\n")}"
            return CopyResult.Copied(notice)
        } finally {
            // Removes the work directory whether the copy returns normally or throws.
            withContext(Dispatchers.IO) { tempFile.deleteRecursively() }
        }
    }

    private fun applyAction(
        book: LibraryBook,
        file: File,
        resolution: DuplicateResolution,
        destinationName: String,
        placement: CopyPlacement?
    ): String {
        val list = extractNamedFiles(book, file)
        return when (resolution) {
            DuplicateResolution.KeepBoth -> {
                // The copy starts without an id, Calibre id or files of its own;
                // the rest of the record carries over.
                val pair = pairTracksWithFiles(list, book.record.media)
                val files = pair.first
                val info = pair.second
                val stableKey = store.addBook(
                    files,
                    book.record.copy(
                        id = "", calibreId = null, files = emptyList(),
                        media = info
                    ),
                    book.cover
                )
                applyEdit(placement, stableKey.id)
                Localizer.localize("Copied to \u201c%1$@\u201d.", destinationName)
            }

            is DuplicateResolution.AddMissingFormats -> {
                // If the matched book has vanished since the duplicate check, this throws before
                // anything is attached or tagged.
                val found = store.findBook(resolution.existing.id)
                    ?: throw CalibreClientException.ServerError(
                        Localizer.localize("The book is no longer in the library.")
                    )
                var record = found
                // Existing format names are uppercased, but each entry's first element is compared
                // as-is, so it must already be uppercase to match. For example, an existing "epub"
                // becomes "EPUB", and an incoming "PDF" then counts as missing.
                val set = record.files.map { it.formatName.uppercase() }.toSet()
                val missing = list.filter { !set.contains(it.first) }
                for (triple in missing) {
                    // Each attach returns the updated record, which the next attach builds on.
                    record = store.attachFile(record, triple.second)
                }
                // The tag edit runs even when no format was missing.
                applyEdit(placement, record.id)
                if (missing.isEmpty()) {
                    // Every format of this book is already there.
                    Localizer.localize("\u201c%1$@\u201d has every format of this book already.", destinationName)
                } else {
                    // Lists the added formats, for example "PDF, MOBI".
                    val str = missing.joinToString(", ") { it.first }
                    Localizer.localize("Added %1$@ to the book in \u201c%2$@\u201d.", str, destinationName)
                }
            }

            is DuplicateResolution.Replace -> {
                val found = store.findBook(resolution.existing.id)
                    ?: throw CalibreClientException.ServerError(
                        Localizer.localize("The book is no longer in the library.")
                    )
                var record = found
                // All incoming formats are attached here, not only the missing ones.
                for (triple in list) {
                    record = store.attachFile(record, triple.second)
                }
                // Only these metadata fields come from the incoming copy; the id and files stay
                // those of the existing record.
                val replaced = record.copy(
                    title = book.record.title, authors = book.record.authors,
                    series = book.record.series, seriesIndex = book.record.seriesIndex,
                    tags = book.record.tags, languages = book.record.languages,
                    publisher = book.record.publisher, publishedAt = book.record.publishedAt,
                    rating = book.record.rating, descriptionHTML = book.record.descriptionHTML,
                    identifiers = book.record.identifiers
                )
                store.updateBook(replaced)
                book.cover?.let { bytes -> store.setCover(replaced, bytes) }
                applyEdit(placement, replaced.id)
                Localizer.localize("Replaced the book in \u201c%1$@\u201d with this copy.", destinationName)
            }
        }
    }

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
        val files = withContext(Dispatchers.IO) { extractNamedFiles(book, file) }
        when (resolution) {
            is DuplicateResolution.AddMissingFormats -> {
                val remoteId = resolution.existing.calibreId
                    ?: throw CalibreClientException.ServerError(loc("The server no longer has this book."))
                val existing = resolution.existing.files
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
                placement?.serverShelf?.let { config.session.setOnShelf(remoteId, it, true) }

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
                val remoteId = resolution.existing.calibreId
                    ?: throw CalibreClientException.ServerError(loc("The server no longer has this book."))
                files.forEach { (_, targetFile, _) ->
                    BookSyncManager.sendBookFile(
                        targetFile.name, readFileBytes(targetFile), remoteId, config)
                }
                val detail = pushMetadata(book, remoteId, config)
                setSeriesIndex(remoteId, placement, config)
                placement?.serverShelf?.let { config.session.setOnShelf(remoteId, it, true) }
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
                placement?.serverShelf?.let { config.session.setOnShelf(newId, it, true) }
                return loc("Copied to “%1\$@”.", targetName) + (detail?.let { "\n$it" } ?: "")
            }
        }
    }

    /** Sets a book's series index on the Calibre server. A no-op when there is no
     *  placement or it has no index, and when the server is reached through a connector. */
    private suspend fun setSeriesIndex(bookId: Int, span: CopyPlacement?, server: ServerConfig) {
        val index = span?.seriesIndex ?: return
        if (server.handler != null) return
        val meta = server.session.fetchEditPage(bookId)
        meta.seriesIndex = index.toString()
        server.session.saveBook(meta, bookId)
    }


    /** Add a tag, via the connector when the server has one, else via the Calibre
     *  edit page. Skipped if the book is not found or already carries it. */
    private suspend fun addTag(tag: String, bookId: Int, server: ServerConfig) {
        val connector = server.handler
        if (connector != null) {
            val book = connector.getBooks(listOf(bookId), server.username).firstOrNull()?.first
                ?: return
            // The list is sent only when the tag is new, so a repeated call leaves the book
            // unchanged.
            if (tag in book.tags) return
            val proposed = book.tags + tag
            val fields = mapOf("tags" to JsonArray(proposed.map { JsonPrimitive(it) }))
            connector.setFields(bookId, server.username, JsonObject(fields))
            return
        }
        val meta = server.session.fetchEditPage(bookId)
        // The edit page holds tags as one comma-separated string. Blank entries are dropped, so "
        // a, b ,," becomes [a, b] and an empty string gives no tags.
        val current = meta.tags.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        if (tag in current) return
        meta.tags = (current + tag).joinToString(", ")
        server.session.saveBook(meta, bookId)
    }

    /** Push the record's metadata and cover to the server: as JSON fields through the
     *  connector when there is one, else through the Calibre edit page. It never
     *  aborts (except on cancellation) — returns null on success, or a message saying
     *  what failed so the caller can warn. */
    private suspend fun pushMetadata(metadata: LibraryBook, bookId: Int, server: ServerConfig): String? {
        val meta = BookMetadata.fromRecord(metadata.record)
        return try {
            val connector = server.handler
            if (connector != null) {
                val fields = BookMetadata.toJson(meta, metadata.record).toMutableMap()
                // Over the connector, the cover goes inline as a base64 JPEG data URI in the
                // "cover" field.
                metadata.cover?.let { fields["cover"] = JsonPrimitive("data:image/jpeg;base64," + Base64.getEncoder().encodeToString(it)) }
                connector.setFields(bookId, server.username, JsonObject(fields))
            } else {
                // The current edit page is loaded first, so any field not set below keeps its
                // server value when the page is saved.
                val existing = server.session.fetchEditPage(bookId)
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
                if (meta.getIdentifiers().isNotEmpty()) existing.setIdentifiers(meta.getIdentifiers())
                val cover = metadata.cover?.let { AttachedFile("cover.jpg", "image/jpeg", it) }
                server.session.saveBook(existing, bookId, cover)
            }
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val message = store.describeError(e)
            Localizer.localize("Its details could not be set (%1\$@); the server read them from the file.", message)
        }
    }

    // Resolves the destination shelf, puts the books that already match [target] on it,
    // copies the rest (resolving duplicates by [policy]) and refreshes the library.
    // When `downloadAfterSync` is set, the files of the matched books are fetched afterwards.
    // Progress, problems and the final summary are reported to [shelf].
    suspend fun syncShelf(
        shelf: ProgressTask,
        books: List<BookRecord>,
        target: CopyTarget,
        category: String?,
        container: SendTarget,
        policy: DuplicatePolicy,
        showNotifications: Boolean,
        downloadAfterSync: Boolean
    ) {
        // The category is trimmed, and a null category stays null.
        var placement = CopyPlacement(category?.trim())
        try {
            if (container is SendTarget.Device) {
                placement = placement.copy(deviceShelf = container.id)
            } else if (container is SendTarget.Server) {
                placement = placement.copy(serverShelf = container.id)
            } else if (container is SendTarget.New && target is CopyTarget.Device) {
                placement = placement.copy(deviceShelf = store.createShelf(container.name))
            } else if (container is SendTarget.New && target is CopyTarget.Server) {
                val session = store.fetchRemote(target.account)?.session
                val id = session?.createShelf(container.name)
                placement = placement.copy(serverShelf = id)
            }
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            shelf.problems = shelf.problems + Localizer.localize("The shelf could not be made: %1\$@", store.describeError(e))
        }
        // True for every server target, and for a device target only when notifications are shown.
        val forceCopy = target !is CopyTarget.Device || showNotifications

        val targetBooks = books.filter { matches(it, target) }
        val outsideBooks = books.filter { !matches(it, target) }
        // Clamped to 1 so an empty list never divides by zero. With 3 matching and 2 other books,
        // the second copy reports (3 + 1) / 5 = 0.8.
        val total = maxOf(books.size, 1).toDouble(); var placed = 0; var copied = 0; var skipped = 0; var downloaded = 0

        // Put books that already match where they belong before moving anything else.
        if (placement.deviceShelf != null || placement.serverShelf != null) {
            targetBooks.forEachIndexed { index, book ->
                shelf.status = Localizer.localize("Putting %1\$@ of %2\$@ on the shelf: %3\$@", index + 1, targetBooks.size, book.title)
                shelf.progress = index / total
                try {
                    when (target) {
                        is CopyTarget.Device -> {
                            // Returns from this lambda call only, like `continue`. The book is
                            // neither counted as placed nor reported as a problem.
                            val deviceShelf = placement.deviceShelf ?: return@forEachIndexed
                            store.renameBook(book, deviceShelf)
                        }
                        is CopyTarget.Server -> {
                            val serverShelf = placement.serverShelf ?: return@forEachIndexed
                            val calibreId = book.calibreId
                            val session = store.fetchRemote(target.account)?.session
                            // A book without a calibreId, or with no session, is recorded as a
                            // problem for that book alone.
                            if (calibreId == null || session == null) throw CalibreClientException.ClientError(Localizer.localize("Not connected to a server."))
                            session.setOnShelf(calibreId, serverShelf, true)
                        }
                    }
                    placed++
                } catch (e: CancellationException) { throw e } catch (e: Exception) {
                    shelf.problems = shelf.problems + "${book.title}: ${store.describeError(e)}"
                }
            }
        }

        outsideBooks.forEachIndexed { index, book ->
            shelf.status = Localizer.localize("Copying %1\$@ of %2\$@: %3\$@", index + 1, outsideBooks.size, book.title)
            shelf.progress = (targetBooks.size + index) / total
            try {
                when (val r = copyBook(book, target, profile = placement, syncOnCopy = false, forceCopy = forceCopy)) {
                    is CopyResult.Duplicates -> {
                        val resolution: DuplicateResolution? = when (policy) {
                            DuplicatePolicy.skip -> null
                            DuplicatePolicy.keepBoth -> DuplicateResolution.KeepBoth
                            // Only the first found duplicate is handed to the resolution.
                            DuplicatePolicy.addMissingFormats -> DuplicateResolution.AddMissingFormats(r.found[0])
                            DuplicatePolicy.replace -> DuplicateResolution.Replace(r.found[0])
                        }
                        // The second copy's result is not inspected. Any return without throwing
                        // counts as copied.
                        if (resolution == null) { skipped++ } else { copyBook(book, target, resolution, profile = placement, syncOnCopy = false, forceCopy = forceCopy); copied++ }
                    }
                    else -> copied++
                }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                shelf.problems = shelf.problems + "${book.title}: ${store.describeError(e)}"
            }
        }

        shelf.status = Localizer.localize("Bringing the library up to date…")
        when (target) {
            is CopyTarget.Device -> store.refreshAll()
            is CopyTarget.Server -> store.scanFolder(target.account)
        }

        // Optionally download after sync.
        if (downloadAfterSync) {
            val matches = selectMatchedRecords(books)
            matches.forEachIndexed { index, book ->
                shelf.status = Localizer.localize("Downloading %1\$@ of %2\$@: %3\$@", index + 1, matches.size, book.title)
                var bookDownloaded = false
                for (file in book.files) {
                    if (file.isCalibreHighlights) continue
                    // One failing file is recorded and the remaining files of the book are still
                    // tried.
                    try { store.deleteFile(book, file); bookDownloaded = true } catch (e: CancellationException) { throw e } catch (e: Exception) {
                        shelf.problems = shelf.problems + "${book.title} (${file.formatName}): ${store.describeError(e)}"
                    }
                }
                // A book counts once if at least one non-highlights file succeeded.
                if (bookDownloaded) downloaded++
            }
        }

        shelf.progress = 1.0
        // `total` covers only the books that needed copying. Placed books are counted separately.
        shelf.summary = BookMessages.copyResultSummary(
            selectedCount = outsideBooks.size, copied = copied, skippedAlreadyPresent = skipped,
            shelvedInSource = placed, downloadedToDevice = downloadAfterSync, downloadedReadyCount = downloaded)
        shelf.status = ""
        shelf.isFinished = true
    }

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
                store.removeBook(book); anyLocal = true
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
            store.removeBook(book); store.refreshAll()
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
        val first = books.first()
        if (!books.all { it.libraryID == first.libraryID && it.isLocal == first.isLocal }) return false
        // Local batches need no per-book check; remote ones need every book non-storage, with a
        // calibreId and a cover.
        return if (first.isLocal) true else books.all { !it.isStorage && it.calibreId != null && store.hasCover(it) }
    }

    /**
     * Move the formats of the other books in [group] to [record].
     *
     * For a local [record] the other local duplicates are merged into it on the IO dispatcher.
     * Otherwise the record's server library is used: either each missing format is downloaded and
     * re-uploaded onto the target book through the library's handler, or the server merges the
     * books. The deleted duplicates are then removed from the sync state and the folder is rescanned.
     */
    suspend fun moveFormats(group: DuplicateGroup, record: BookRecord) {
        // Local: merge every other local duplicate into this book.
        if (record.isLocal) {
            // Only local duplicates other than the target are merged; remote ones in the group are
            // left alone.
            withContext(Dispatchers.IO) { mergeRecord(record, group.books.filter { it.id != record.id && it.isLocal }) }
            store.refreshAll()
            store.touchRecord(record)
            return
        }
        val libId = record.libraryID
        val library = libId?.let { store.fetchRemote(it) }
        val target = record.calibreId
        // All three are required; the check throws before anything is downloaded, uploaded or
        // merged.
        if (libId == null || library == null || target == null) {
            throw CalibreClientException.ServerError(Localizer.localize("Not connected to a server."))
        }
        val others = group.books.filter { it.id != record.id }
        val http = library.session
        val handler = library.handler
        if (handler != null) {
            // No server-side merge here, so move each missing format into the target: download its
            // bytes and re-upload onto the target book, then delete the duplicates and rescan the folder.
            val have = record.files.map { it.formatName }.toMutableSet()
            for (group in others) {
                for (file in group.files) {
                    // The target's own formats are never overwritten, and only the first duplicate
                    // carrying a given format is copied; later copies of that format are skipped.
                    if (file.formatName in have) continue
                    val bytes = http.fetchBytes(file.url)
                    // For example, title "Dune" with format "EPUB" uploads as "Dune.epub".
                    val name = "${record.title}.${file.formatName.lowercase()}"
                    handler.addBookFile(name, bytes, target, library.username)
                    have.add(file.formatName)
                }
            }
            handler.deleteBooks(others.mapNotNull { it.calibreId }, library.username)
            // The duplicates are gone — drop them from the local sync state.
            runCatching { library.syncer.removeBooks(others.map { it.id }.toSet()) }
            store.scanFolder(libId)
            return
        }
        http.mergeBooks(targetId = target, bookIds = others.mapNotNull { it.calibreId })
        // Confirm each duplicate is really gone: a duplicate that can no longer be found (or resolves
        // to another book) counts as deleted by the server.
        val gone = mutableListOf<BookRecord>()
        val stillPresent = mutableListOf<BookRecord>()
        for (dup in others) {
            val remaining = runCatching { http.findBookEntry(dup) }.getOrNull()
            // A failed lookup counts as deleted too, so an unreachable server never produces the
            // permission error below.
            if (remaining == null || remaining.id != dup.id) gone += dup else stillPresent += dup
        }
        // Forget the deleted duplicates locally so they stop showing.
        runCatching { library.syncer.removeBooks(gone.map { it.id }.toSet()) }
        store.scanFolder(libId)
        // The suffix is empty for one kept duplicate and "s" for two or more.
        if (stillPresent.isNotEmpty()) {
            // Report the duplicates the server kept.
            throw CalibreClientException.ServerError(Localizer.localize("The formats were moved to “%1\$@”, but the server did not delete the duplicate%2\$@. Your account may lack the permission to delete books.", *arrayOf<Any>(record.title, if (stillPresent.size == 1) "" else "s")))
        }
    }

    /**
     * Merge the files and media of every entry in [duplicates] into the stored row for [record].
     *
     * Audio is handled per-track (not per-file):
     *
     *  - For every audio file of a duplicate, look up its track either by
     *    (a) matching the file name against the duplicate's media.sortedTracks, or
     *    (b) synthesizing a minimal [MediaTrack] for any audio file that has no track.
     *  - For each (track, sourceFile) pair, reuse the dest's file if it already holds
     *    one with the same fileName and sizeBytes, otherwise move it over via
     *    BookStore.moveFile.
     *  - Append a [MediaTrack] to the merged list for every (track, file) that was placed.
     *  - Hand the merged track list to TrackOrganizer.buildMediaInfo.
     *
     * Non-audio files are moved when dest has no file with the same format name.
     * Afterwards dest's coverSizeBytes is set to the largest file size, if any.
     *
     * Returns the merged BookRecord, or null if [record] isn't stored.
     */
    fun mergeRecord(record: BookRecord, duplicates: List<BookRecord>): BookRecord? {
        var dest = store.findBook(record.id) ?: return null

        for (row in duplicates) {
            if (row.id == record.id) continue
            val sourceRow = store.findBook(row.id) ?: continue

            // --- Audio: per-track lookup + per-file move/dedupe ---
            val sourceAudioFiles = sourceRow.files.filter {
                it.format == BookFormat.audio &&
                    !it.isCalibreHighlights
            }
            if (sourceAudioFiles.isNotEmpty()) {
                // (a) Source audio files keyed by fileName, matched against the source
                //     row's tracks. Matched files are taken out of the map.
                val tracksByFile = mutableMapOf<String, BookFile>()
                for (f in sourceAudioFiles) tracksByFile[f.fileName] = f

                val sourceTracks = sourceRow.media?.sortedTracks.orEmpty()
                val candidatePairs = mutableListOf<Pair<MediaTrack, BookFile>>()
                for (track in sourceTracks) {
                    // Removing matched entries keeps a file paired with a track out of the orphans
                    // below, and a file named by several tracks pairs only with the first of them.
                    val srcFile = tracksByFile.remove(track.file)
                    if (srcFile != null) candidatePairs.add(track to srcFile)
                }
                // (b) Synthesize a single-file track for any audio file the source has
                //     no track metadata for.
                val orphans = sourceAudioFiles.filter { tracksByFile.containsKey(it.fileName) }
                for (srcFile in orphans) {
                    // The title drops only the last extension, e.g. "part.01.mp3" becomes
                    // "part.01"; a name without a dot is kept whole.
                    val title = srcFile.fileName.substringBeforeLast('.')
                    candidatePairs.add(
                        MediaTrack(file = srcFile.fileName, title = title) to srcFile,
                    )
                }

                // (c) For each (track, src) pair, move the file if dest is missing it.
                val mergedTracks = mutableListOf<MediaTrack>()
                for ((track, src) in candidatePairs) {
                    // Dedupe by (fileName, sizeBytes).
                    val existing = dest.files.firstOrNull {
                        // Sizes compare with ==, so two files with null sizeBytes and the same
                        // name also count as the same file.
                        it.fileName == src.fileName && it.sizeBytes == src.sizeBytes
                    }
                    if (existing != null) {
                        // Reusing dest's copy leaves the source file unmoved; the track still
                        // joins the merged list.
                        mergedTracks.add(track.copy(file = existing.fileName))
                        continue
                    }
                    // A failed move drops this track from the merged list rather than keeping a
                    // track that points at a missing file.
                    val moved = store.moveFile(src, sourceRow, dest) ?: continue
                    // Updating dest here lets later pairs and the non-audio check below see the
                    // moved file.
                    dest = dest.copy(files = dest.files + moved)
                    mergedTracks.add(track.copy(file = moved.fileName))
                }

                // A lone track with no media on either row leaves dest's media null.
                if (mergedTracks.size > 1 || dest.media != null || sourceRow.media != null) {
                    val kind = sourceRow.media?.kind ?: MediaKind2.audiobook
                    dest = dest.copy(
                        media = TrackOrganizer.buildMediaInfo(dest, mergedTracks, kind),
                    )
                }
            }

            // --- Non-audio formats: file move only (no per-format track metadata) ---
            for (format in sourceRow.files) {
                // Audio files, including the highlights files skipped above, are never moved by
                // this loop.
                if (format.format == BookFormat.audio) continue
                // Only the first file of each format name is moved, because dest is updated after
                // each move.
                if (dest.files.any { it.formatName == format.formatName }) continue
                val moved = store.moveFile(format, sourceRow, dest)
                if (moved != null) {
                    dest = dest.copy(files = dest.files + moved)
                }
            }

            // The source row is removed even when some of its files could not be moved.
            store.removeBook(sourceRow)
        }

        // Largest known file size, falling back to the current value.
        val newCover = dest.files.mapNotNull { it.sizeBytes }.maxOrNull() ?: dest.fileSizeBytes
        dest = dest.copy(fileSizeBytes = newCover)

        // Everything is written in a single update, after all duplicates are handled.
        store.updateBook(dest)
        return dest
    }

    /**
     * Update title/authors for [target], transferring formats from all [duplicates].
     *
     *   - The [target] row is the sink: it absorbs the formats of every duplicate
     *     with a different id.
     *   - [newTitle]/[newAuthors] are trimmed and written only when non-empty and
     *     different from the current values; an empty value keeps the current one.
     *
     * Returns the edited record, or the refreshed target when nothing changed.
     */
    suspend fun updateMetadata(
        duplicates: List<BookRecord>,
        target: BookRecord,
        newTitle: String,
        newAuthors: String,
    ): BookRecord {
        // Step 1: merge every duplicate's formats into target's row. Formats whose
        //         format name already exists on target are left out.
        val others = duplicates.filter { it.id != target.id }
        for (dup in others) {
            // target.files is the record as passed in and is not re-read between duplicates, so
            // two duplicates with the same new format both list it.
            val missingFormats = dup.files.filterNot { f ->
                target.files.any { it.formatName == f.formatName }
            }
            store.mergeBooks(dup, target, missingFormats)
        }

        // Step 1b: carry every duplicate's formats into the chosen row as one group
        //          headed by the target.
        val chosenGroup = DuplicateGroup(
            id = "chosen-" + target.id,
            books = listOf(target) + others,
        )
        moveFormats(chosenGroup, target)

        // Re-read after moveFormats so the metadata edit isn't stamped onto a stale
        // snapshot. Non-local rows are matched by id and libraryID; local rows are
        // looked up by id and keep the target's libraryID.
        val freshTarget =
            if (!target.isLocal) store.listBooks().firstOrNull {
                it.id == target.id && it.libraryID == target.libraryID
            }
            else store.findBook(target.id)?.copy(libraryID = target.libraryID)
        var finalTarget = freshTarget ?: target

        // Step 2: stamp the title/authors edits (if any).
        val trimmedTitle = newTitle.trim()
        val trimmedAuthors = newAuthors.trim()
        // Authors are compared in their " & "-joined form, so "A & B" with the same authors is no
        // change.
        val currentAuthors = finalTarget.authors.joinToString(" & ")
        val titleDiffer = trimmedTitle.isNotEmpty() && trimmedTitle != finalTarget.title
        val authorsDiffer = trimmedAuthors.isNotEmpty() && trimmedAuthors != currentAuthors

        if (titleDiffer || authorsDiffer) {
            finalTarget = store.editBook(
                record = finalTarget,
                newTitle = if (trimmedTitle.isEmpty()) finalTarget.title else trimmedTitle,
                newAuthors = if (trimmedAuthors.isEmpty()) currentAuthors else trimmedAuthors,
            )
        }

        return finalTarget
    }

    /** Position of the format named [name] in [order], or order.size if it isn't listed. */
    private fun formatRank(order: List<BookFormat>, name: String): Int {
        // Locale.ROOT keeps lowercasing independent of the device locale.
        val format = BookFormat.fromExtension(name.lowercase(Locale.ROOT))
        if (format != null) {
            val index = order.indexOf(format).takeIf { it >= 0 }
            if (index != null) return index
        }
        // Formats not in order rank after every listed one.
        return order.size
    }

    private fun rankByFormat(order: List<BookFormat>, entry: IndexedValue<String>): Comparable<*> =
        formatRank(order, entry.value)

    private fun rankByIndex(entry: IndexedValue<String>): Comparable<*> = entry.index

    private fun tripleLabel(entry: Triple<String, Int, Int>): CharSequence = entry.first

    /**
     * Adds the edit's tag to the book [bookId] unless it already has it (case-insensitive),
     * then applies the edit's name, if any.
     */
    private fun applyEdit(edit: CopyPlacement?, bookId: String) {
        edit?.category?.trim()?.takeIf { it.isNotEmpty() }?.let { tag ->
            val record = store.findBook(bookId)
            // Tags match case-insensitively, so "Fiction" is not added beside "fiction".
            if (record != null && record.tags.none { it.equals(tag, ignoreCase = true) }) {
                store.updateBook(record.copy(tags = record.tags + tag))
            }
        }
        // The record is read again so the name is set on the row that already carries the added
        // tag.
        edit?.deviceShelf?.let { name ->
            store.findBook(bookId)?.let { record ->
                store.renameBook(record, name)
            }
        }
    }

    /** Reads the whole file off the main thread. */
    private suspend fun readFileBytes(file: File): ByteArray =
        withContext(Dispatchers.IO) { file.readBytes() }

    private fun firstOf(triple: Triple<String, Int, Int>): CharSequence = triple.first
}
