/*
 * Implements the desktop BookStore by forwarding most calls to the LibraryController and handling
 * local book files on disk itself. A local book gets a "local-" UUID id, its files are moved into
 * a folder named after that id under AppDirectories.localDir, and its covers are written to
 * coversDir; every path is stored as a file: URI string. Methods that change a record first
 * re-read it with findBook, falling back to the record passed in, then push the copy with
 * store.updateBook. The private moveFile, uniqueFile and toBookFile helpers are shared by addBook,
 * attachFile and the BookFile overload of moveFile.
 */
package com.garrelia.desktop

import com.garrelia.core.client.ConnectionState
import com.garrelia.core.client.CalibreClientException
import com.garrelia.core.epub.EpubBook
import com.garrelia.core.export.BookExporter
import com.garrelia.core.export.BookStore
import com.garrelia.core.export.SqlSession
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.TrackOrganizer
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

/**
 * The desktop's [BookStore], backed by the [LibraryController] and the shared
 * [WholeBookSaving].
 */
class DesktopBookStore(private val store: LibraryController) : BookStore {
    override fun listAccounts(): List<Pair<String, String>> =
        store.accounts.map { it.id to it.displayTitle }

    override fun fetchRemote(catalogId: String) = store.findLibrary(catalogId)?.createSession()

    /**
     * An unknown catalog id counts as not connected, and the next line gives it the NotLoggedIn
     * title.
     */
    override fun isConnected(catalogId: String) = store.catalogEntries[catalogId]?.isConnected ?: false

    override fun connectionTitle(catalogId: String) = store.catalogEntries[catalogId]?.title() ?: ConnectionState.NotLoggedIn.title()

    override fun listBooks(): List<BookRecord> = store.allBooks

    /**
     * Searches only store.recentBooks, so a book that appears only in allBooks yields null; the
     * editing methods below then fall back to the record they were given.
     */
    override fun findBook(id: String): BookRecord? = store.recentBooks.find { it.id == id }

    override fun addBook(files: List<File>, template: BookRecord, coverBytes: ByteArray?): BookRecord {
        val id = "local-" + UUID.randomUUID().toString()
        val dir = File(AppDirectories.localDir, id).apply { mkdirs() }
        val bookFiles = files.map { src ->
            val name = sanitizeFileName(src.nameWithoutExtension) + (if (src.extension.isEmpty()) "" else "." + src.extension.lowercase())
            // On a name collision the file is renumbered rather than overwritten.
            val target = uniqueFile(dir, name)
            moveFile(src, target)
            target.toBookFile()
        }
        // Null coverBytes leaves coverURL null; otherwise the cover is always named "<id>.img",
        // whatever the image type.
        val coverPath = coverBytes?.let {
            val cover = File(AppDirectories.coversDir, "$id.img")
            cover.writeBytes(it)
            cover.toURI().toString()
        }
        val book = template.copy(
            id = id,
            files = bookFiles,
            coverURL = coverPath,
            updatedAt = System.currentTimeMillis(),
            fileSizeBytes = bookFiles.mapNotNull { it.sizeBytes }.sum(),
            libraryID = "local:",
        )
        store.addBook(book)
        return book
    }

    override fun attachFile(book: BookRecord, src: File): BookRecord {
        val dir = File(AppDirectories.localDir, book.id).apply { mkdirs() }
        // The format key comes from the extension, so "a.pdf" gives "PDF" and a file with no
        // extension gives "FILE".
        val formatName = src.extension.uppercase().ifEmpty { "FILE" }
        // Replacing a format that's already present: drop the existing file so only one
        // copy of that format remains (the new attachment supersedes it).
        val current = findBook(book.id) ?: book
        // Deletion failures are swallowed, including URLs that are not file URIs and make URI or
        // File throw.
        current.files.filter { it.formatName.equals(formatName, ignoreCase = true) }.forEach { old ->
            runCatching { File(URI(old.url)).delete() }
        }
        // Unlike addBook, the source name is used as it is, without sanitizing or lowercasing.
        val target = uniqueFile(dir, src.name)
        moveFile(src, target)
        // Forcing formatName to the extension-derived key keeps it equal to the key the filters
        // above match on, so a later attach of the same extension finds and replaces this file.
        val updated = current.copy(files = current.files.filterNot { it.formatName.equals(formatName, ignoreCase = true) } + target.toBookFile().copy(formatName = formatName))
        store.updateBook(updated)
        return updated
    }

    override fun removeBook(book: BookRecord) = store.removeBook(book)

    override fun updateBook(book: BookRecord) {
        store.updateBook(book)
    }

    override fun setCover(book: BookRecord, bytes: ByteArray): BookRecord {
        // The random 8-character suffix gives every call a new file and so a new coverURL; the
        // previous cover file is not deleted here.
        val cover = File(AppDirectories.coversDir, "${book.id}-${UUID.randomUUID().toString().take(8)}.img")
        cover.writeBytes(bytes)
        val current = findBook(book.id) ?: book
        val updated = current.copy(coverURL = cover.toURI().toString())
        store.updateBook(updated)
        return updated
    }

    override fun moveFile(file: BookFile, oldBook: BookRecord, newBook: BookRecord): BookFile? {
        // Returns null when the URL is not a file URI, when the file is gone, or when the move
        // throws; otherwise it returns the entry with its new URL and size.
        val src = runCatching { File(URI(file.url)) }.getOrNull() ?: return null
        if (!src.exists()) return null
        val dir = File(AppDirectories.localDir, newBook.id).apply { mkdirs() }
        val target = uniqueFile(dir, src.name)
        return runCatching {
            moveFile(src, target)
            file.copy(url = target.toURI().toString(), sizeBytes = target.length())
        }.getOrNull()
    }

    /**
     * A refresh is only a revision bump on the controller.
     */
    override suspend fun refreshAll() = store.bumpRevision()

    override fun listShelves(): List<Pair<String, String>> = store.localShelves.map { it.id to it.name }

    override fun createShelf(name: String): String = store.createShelf(name).id

    override fun renameBook(record: BookRecord, shelfId: String) = store.toggleBookOnShelf(record, shelfId, true)

    override suspend fun scanFolder(folder: String) = store.refreshLibrary(folder)

    override fun hasCover(book: BookRecord): Boolean = store.isSynced(book)

    override fun exportFile(book: BookRecord, file: BookFile): File? {
        // A `file:` URL names the file directly. Otherwise the lookup goes by format, which
        // is ambiguous when the book lists several files of that format.
        if (!file.url.startsWith("file:")) {
            // For example, with a non-file URL and two EPUB entries in the book, this counts 2 and
            // the method returns null.
            val inFormat = book.files.count { it.formatName.equals(file.formatName, ignoreCase = true) }
            if (inFormat > 1) return null
        }
        return store.findLocalFile(book, file)
    }

    override suspend fun saveFileTo(book: BookRecord, file: BookFile, destination: File) = store.downloadTo(book, file, destination)

    override suspend fun deleteFile(book: BookRecord, file: BookFile) = store.downloadBook(book, file)

    override suspend fun loadCover(book: BookRecord): ByteArray? = fetchCover(store, book)

    override suspend fun planExport(
        book: BookRecord,
        formats: List<String>,
        includeCover: Boolean,
        includeMetadata: Boolean,
        convertToEpub: Boolean,
        includeNotes: Boolean,
        workingDir: File,
    ): Pair<List<File>, List<String>> = fetchBookFiles(store, book, formats, includeCover, includeMetadata, workingDir)

    override fun mergeBooks(from: BookRecord, to: BookRecord, files: List<BookFile>) {
        // All notes of the source book are re-keyed to the target's key and saved.
        store.saveNotes(store.notesFor(from).map { it.copy(bookId = to.key) })
        val place = store.readingPlace(from)
        // The reading place moves over only when the target has none yet and holds a file
        // in the place's format.
        if (place != null && store.readingPlace(to) == null) {
            val hasFormat = files.any {
                // Matches either the parsed format's enum name or the stored formatName against
                // the place's format.
                it.format?.name.equals(place.format, ignoreCase = true) ||
                    it.formatName.equals(place.format, ignoreCase = true)
            }
            if (hasFormat) {
                store.saveReadingPlace(to.key, place)
            }
        }
    }

    override suspend fun editBook(book: BookRecord, title: String, authors: String): BookRecord {
        // Local books are edited in place; authors are split on " & ", trimmed, and blanks
        // dropped, so "A & B & " gives ["A", "B"].
        if (book.isLocal) {
            val current = findBook(book.id) ?: book
            val updated = current.copy(
                title = title,
                authors = authors.split(" & ").map { it.trim() }.filter { it.isNotEmpty() },
            )
            store.updateBook(updated)
            return updated
        }
        // A remote book needs a library id and a session; lacking either, a ServerError with a
        // localized message is thrown.
        val session = book.libraryID?.let { fetchRemote(it) }
            ?: throw CalibreClientException.ServerError(Localizer.localize("Not connected to a server."))
        val updated = BookExporter.updateTitleAndAuthors(book, session, title, authors)
        // The revision is bumped after a remote edit, because the controller's own record is not
        // updated here.
        store.bumpRevision()
        return updated
    }

    override suspend fun touchRecord(book: BookRecord) {
        // Returns silently unless the current record has media info and an EPUB file.
        val current = findBook(book.id) ?: return
        val info = current.media ?: return
        val epub = current.files.firstOrNull { it.format == BookFormat.epub } ?: return
        // Chapter titles from the book's EPUB; an unreadable file yields none.
        val titles = withContext(Dispatchers.IO) {
            runCatching {
                val reader = EpubBook(File(URI(epub.url)))
                try {
                    reader.toc.map { it.title }
                } finally {
                    reader.close()
                }
            }.getOrDefault(emptyList())
        }
        // A null result from renumberAudiobook leaves the record unchanged.
        TrackOrganizer.renumberAudiobook(info, titles)?.let { store.updateBook(current.copy(media = it)) }
    }

    /** Moves [src] to [target], replacing an existing file; when the move fails, copies
     * [src] over [target] and deletes [src]. */
    private fun moveFile(src: File, target: File) {
        target.parentFile?.mkdirs()
        // Any exception from Files.move turns into false, which selects the copy-then-delete path;
        // exceptions from copyTo are not caught.
        val atomic = runCatching {
            Files.move(src.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING); true
        }.getOrDefault(false)
        if (!atomic) {
            src.copyTo(target, overwrite = true)
            src.delete()
        }
    }

    /** [name] in [dir], or `name (n).ext` on a collision. */
    private fun uniqueFile(dir: File, name: String): File {
        // The split is at the last dot, so "book.epub" taken becomes "book (2).epub", then "(3)",
        // and "a.tar.gz" becomes "a.tar (2).gz"; a name with no dot gets no extension back.
        val base = name.substringBeforeLast('.', name)
        val ext = name.substringAfterLast('.', "")
        var candidate = File(dir, name)
        var n = 2
        while (candidate.exists()) {
            candidate = File(dir, base + " ($n)" + (if (ext.isEmpty()) "" else ".$ext"))
            n++
        }
        return candidate
    }

    private fun File.toBookFile(): BookFile {
        val format = BookFormat.fromExtension(extension.lowercase())
        val formatName = when (format) {
            // Documents, audio and unknown extensions keep the raw uppercased extension, e.g.
            // "MP3", while other known formats use the enum name uppercased.
            null, BookFormat.document, BookFormat.audio -> extension.uppercase().ifEmpty { "FILE" }
            else -> format.name.uppercase()
        }
        return BookFile(formatName = formatName, format = format, url = toURI().toString(), sizeBytes = length())
    }

    /**
     * An empty message falls back to the throwable's toString.
     */
    override fun describeError(e: Throwable): String = e.errorMessage().ifEmpty { e.toString() }

    /**
     * The folder is rebuilt and mkdirs is called on every access.
     */
    override val tempDir: File get() = File(System.getProperty("java.io.tmpdir"), "calibre-reader-transfers").apply { mkdirs() }

    /**
     * Each call opens a new SqliteStatementRunner on the given file.
     */
    override fun openDatabase(file: File): SqlSession = SqliteStatementRunner(file)
}
