package com.garrelia.desktop

import com.garrelia.core.client.BookDetails
import com.garrelia.core.client.BookSyncManager
import com.garrelia.core.client.BookShelf
import com.garrelia.core.client.CalibreClientException
import com.garrelia.core.client.ConnectionState
import com.garrelia.core.epub.EpubBook
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.MediaBookPlan
import com.garrelia.core.media.MediaKind2 as MediaKind
import com.garrelia.core.media.MediaTrack
import com.garrelia.core.media.TrackOrganizer
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFileManager
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.model.FilesAdded
import com.garrelia.core.media.MediaScanner as MediaOffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.URI
import java.util.concurrent.CancellationException

/** The message to show for this error, or an empty string when there is none. */
fun Throwable.errorMessage(): String =
    (this as? CalibreClientException)?.message
        ?: ConnectionState.fromThrowable(this).detail()
        ?: message
        ?: ""

/** Re-check the active connection and record whether its library is enabled. */
suspend fun LibraryController.refreshConnection() {
    val connection = activeConnection ?: return
    val wasConnected = catalogEntries[connection.account.id]?.isConnected == true
    // Checked only for a library that was connected and is not a device connection.
    if (wasConnected && !connection.isDeviceConnected) {
        // The check may give no answer; nothing is recorded then.
        BookSyncManager.checkConnected(connection.createSession())?.let {
            setLibraryEnabled(connection.account.id, it)
        }
    }
}

/** True when this copy's file matches the server's. */
fun LibraryController.isSynced(book: BookRecord): Boolean =
    BookSyncManager.both(isSyncing, isLibraryEnabled(book.libraryID))

/** Whether the server holds a different copy than the one we kept. */
fun LibraryController.isStale(book: BookRecord): Boolean =
    BookSyncManager.isSyncNeeded(book, isSynced(book))

/** Discard this copy: a local book is removed here, a server book through its connection. */
@Throws(CalibreClientException::class)
suspend fun LibraryController.discardBook(book: BookRecord) {
    if (book.isLocal) {
        removeBook(book)
        return
    }
    val conn = connectionFor(book)
        ?: throw CalibreClientException.ServerError(Localizer.localize("Not connected to a server."))
    // The server is told first; if that throws, the local files and revision stay unchanged.
    BookSyncManager.markBookDeleted(book, conn.createSession())
    deleteBookFiles(book)
    bumpRevision()
}

/** Whether the book reads right here. */
fun LibraryController.isUpToDate(book: BookRecord): Boolean =
    BookSyncManager.hasMultipleFormats(book, isLocallyAvailable(this, book))

/** Whether we keep our own copy of this book's file. */
fun LibraryController.hasLocalFile(book: BookRecord): Boolean = book.isLocal

/**
 * Rename one file of a book held locally and return the updated record.
 * Books that are not held locally are refused.
 */
@Throws(CalibreClientException::class)
suspend fun LibraryController.renameBookFile(
    file: BookFile,
    book: BookRecord,
    newName: String,
): BookRecord {
    if (!book.isLocal) {
        throw CalibreClientException.ServerError(
            Localizer.localize("This book's file is named by its library."),
        )
    }
    // Work on the library's current copy of the book.
    val current = recentBooks.firstOrNull { it.id == book.id }
        ?: throw CalibreClientException.ServerError(
            Localizer.localize("The book is no longer in the library."),
        )
    val updated = withContext(Dispatchers.IO) {
        BookFileManager.renameBookFile(file, current, newName)
    }
    updateBook(updated)
    return updated
}

/**
 * Drop one format from a book: from the local copy, from its storage library,
 * or through its server connection. A book keeps at least one format.
 * Returns the book without the format.
 */
@Throws(CalibreClientException::class)
suspend fun LibraryController.deleteFormat(file: BookFile, book: BookRecord): BookRecord {
    // Highlights files do not count as formats.
    if (book.files.count { !it.isCalibreHighlights } <= 1) {
        throw CalibreClientException.ServerError(
            Localizer.localize("A book keeps at least one format. Delete the book instead."),
        )
    }
    when {
        book.isLocal -> {
            // Remove the format from the library's current record, not the passed copy.
            val current = recentBooks.firstOrNull { it.id == book.id }
                ?: throw CalibreClientException.ServerError(
                    Localizer.localize("The book is no longer in the library."),
                )
            val updated = withContext(Dispatchers.IO) {
                BookFileManager.removeBookFile(file, current)
            }
                ?: throw CalibreClientException.ServerError(
                    Localizer.localize("The book is no longer in the library."),
                )
            updateBook(updated)
            return updated
        }
        book.isStorage -> {
            // The library is changed first; if that throws, the local file is kept.
            val updated = storageLibraries.replaceFormat(book, removingFormat = file) ?: book.copy(files = book.files - file)
            deleteBookFile(book, file)
            bumpRevision()
            return updated
        }
        else -> {
            val conn = connectionFor(book)
                ?: throw CalibreClientException.ServerError(Localizer.localize("Not connected to a server."))
            // The server is changed first; if that throws, the local file is kept.
            val updated = BookSyncManager.deleteFormat(file, book, conn.createSession()) ?: book.copy(files = book.files - file)
            deleteBookFile(book, file)
            bumpRevision()
            return updated
        }
    }
}

/** Runs the server step for the book on its connection; null when it has none. */
suspend fun LibraryController.fetchRecord(book: BookRecord): BookRecord? =
    connectionFor(book)?.let {
        // The revision is bumped only when the book has a connection and the call returns.
        BookSyncManager.removeBook(book, it.createSession()).also { bumpRevision() }
    }

/** A description of the libraries from the accounts and the active connection. */
fun LibraryController.describeLibraries(): String? =
    BookSyncManager.chooseLibraryType(
        accounts.map { it.displayTitle },
        currentAccount?.displayTitle,
        activeConnection?.isDeviceConnected ?: false,
    )

/** Upload a book file's bytes over the active connection. */
@Throws(CalibreClientException::class)
suspend fun LibraryController.uploadBytes(fileName: String, bytes: ByteArray): Int {
    val conn = activeConnection
        ?: throw CalibreClientException.ServerError(Localizer.localize("Not connected to a server."))
    return BookSyncManager.uploadBook(fileName, bytes, conn.createSession()) ?: 0
}

/** Upload a book file; returns null on success, else the error message. */
suspend fun LibraryController.uploadFile(file: File): String? =
    try {
        // A read failure becomes null here and then a ServerError, which the catch below returns
        // as its message.
        val bytes = withContext(Dispatchers.IO) { runCatching { file.readBytes() }.getOrNull() }
            ?: throw CalibreClientException.ServerError(Localizer.localize("The file could not be read."))
        uploadBytes(file.name, bytes)
        null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        e.errorMessage()
    }

/** Send every file of a book over the active connection. */
@Throws(CalibreClientException::class)
suspend fun LibraryController.sendBook(book: BookRecord) {
    val conn = activeConnection
        ?: throw CalibreClientException.ServerError(Localizer.localize("Not connected to a server."))
    BookSyncManager.syncAllFormats(book, conn.createSession()) { file ->
        val source = withContext(Dispatchers.IO) {
            // A url that is not a file URI, or points to a missing file, is reported as
            // unreadable.
            runCatching { File(URI(file.url)) }
                .getOrNull()
                ?.takeIf { it.exists() }
        }
            ?: throw CalibreClientException.ServerError(
                Localizer.localize("The file could not be read."),
            )
        source.name to withContext(Dispatchers.IO) { source.readBytes() }
    }
    // The library is reloaded once, after every format is sent.
    loadLibraries()
}

/**
 * The books of [source] grouped by the account they belong to. Accounts
 * without a connection, or whose connection is a device, are left out, as
 * are local books and books without a calibre id.
 */
fun LibraryController.groupByAccount(
    source: List<BookRecord>,
): List<ServerShelfAccount> =
    accounts.mapNotNull { account ->
        val connection = connectionForAccount(account.id)
        // Device connections have no shelf entry.
        if (connection == null || connection.isDeviceConnected) return@mapNotNull null
        val books = source.filter { !it.isLocal && it.libraryID == account.id }
            .filter { it.calibreId != null }
        // Accounts with none of the books give no entry.
        books.takeIf { it.isNotEmpty() }?.let { ServerShelfAccount(account.id, account.displayTitle, it) }
    }

/** (id, name) pairs of a library's shelves; empty when they cannot be read. */
suspend fun LibraryController.listShelves(accountId: String): List<Pair<Int, String>> =
    runCatching {
        // A missing connection and a failed read both give an empty list.
        connectionForAccount(accountId)?.catalogClient?.fetchShelves().orEmpty()
    }.getOrElse { emptyList() }
        .map { it.id to it.name }

/** Create a shelf in the named account's library, or in the active connection's. */
@Throws(CalibreClientException::class)
suspend fun LibraryController.createShelf(name: String, accountId: String?) {
    // A name of only spaces is refused like an empty one.
    val cleaned = name.trim()
    if (cleaned.isEmpty()) {
        throw CalibreClientException.ServerError(Localizer.localize("Give the shelf a name."))
    }
    val client = accountId?.let { connectionForAccount(it) }
        ?: activeConnection
        ?: throw CalibreClientException.ServerError(Localizer.localize("Not connected to a server."))
    client.catalogClient.createShelf(cleaned)
}

/** Delete a shelf in the named account's library, or in the active connection's. */
@Throws(CalibreClientException::class)
suspend fun LibraryController.deleteShelf(id: Int, accountId: String?) {
    val client = accountId?.let { connectionForAccount(it) }
        ?: activeConnection
        ?: throw CalibreClientException.ServerError(Localizer.localize("Not connected to a server."))
    client.catalogClient.deleteShelf(id)
}

/**
 * Put books on a shelf of an account's library, creating the shelf when needed.
 * - [accountId]: the account whose library is written to.
 * - [shelfId]: an existing shelf; when null a new one is created.
 * - [newShelf]: the name for a new shelf; a default name is used when null.
 * Books without a calibre id are skipped.
 */
@Throws(CalibreClientException::class)
suspend fun LibraryController.pushToShelf(
    books: List<BookRecord>,
    accountId: String,
    shelfId: Int?,
    newShelf: String?,
) {
    val client = connectionForAccount(accountId)?.catalogClient
        ?: throw CalibreClientException.ServerError(Localizer.localize("Not connected to its server."))
    // The shelf is created before any book is added, even when no book has a calibre id.
    val target = shelfId ?: client.createShelf(newShelf ?: Localizer.localize("Shelf"))
    for (book in books) {
        // Books without a calibre id are skipped, not refused.
        client.setOnShelf(book.calibreId ?: continue, target, true)
    }
}

/**
 * Copy the planned media files into the book's own folder and return the
 * book with them added, its media info, a cover and the new size.
 */
fun LibraryController.buildBook(book: BookRecord, media: MediaBookPlan): BookRecord =
    buildBookRecord(book, media)

private fun LibraryController.buildBookRecord(book: BookRecord, media: MediaBookPlan): BookRecord {
    val targetDir = File(AppDirectories.localDir, book.id).also { it.mkdirs() }
    val copied = mutableListOf<BookFile>()
    val copiedTracks = mutableListOf<MediaTrack>()
    media.files.forEachIndexed { index, file ->
        val destination = BookFileManager.resolveUniqueFile(file.name, targetDir)
        file.copyTo(destination)
        copied += BookFile(
            file.extension.uppercase(),
            BookFormat.audio,
            destination.toURI().toString(),
            destination.length(),
        )
        // The plan may hold fewer tracks than files; the extra files get a track titled by their
        // name without extension.
        val track = media.tracks.getOrNull(index) ?: MediaTrack("", file.nameWithoutExtension)
        // The track names the copied file, which can differ from the source name once made unique.
        copiedTracks += track.copy(file = destination.name)
    }
    var info = TrackOrganizer.buildMediaInfo(
        book, copiedTracks, book.media?.kind ?: MediaKind.audiobook,
    )
    // The new files are added to the book's existing ones.
    val files = book.files + copied
    // When the book has an EPUB, its table of contents titles feed the media info.
    val withReading = book.files.firstOrNull { it.format == BookFormat.epub }
    if (withReading != null) {
        val titles = runCatching {
            val epub = EpubBook(File(URI(withReading.url)))
            // The EPUB is closed even when reading its contents fails; any failure leaves the
            // titles empty.
            try {
                epub.toc.map { it.title }
            } finally {
                epub.close()
            }
        }.getOrElse { emptyList() }
        // When renumbering gives null, the media info built above stays as it is.
        TrackOrganizer.renumberAudiobook(info, titles)?.let { info = it }
    }
    // An existing cover is kept. Otherwise the media's cover bytes are written under the book id;
    // a failed or empty read leaves the cover null.
    val cover = book.coverURL ?: runCatching { MediaScanner.readCoverBytes(media) }.getOrNull()
        ?.let { bytes ->
            File(AppDirectories.coversDir, "${book.id}.img").also { it.writeBytes(bytes) }.toURI()
                .toString()
        }
    // Missing sizes count as zero. For example, 1,000 bytes plus copies of 200 and 300 gives
    // 1,500.
    val size = (book.fileSizeBytes ?: 0L) + copied.sumOf { it.sizeBytes ?: 0L }
    return book.copy(files = files, coverURL = cover, fileSizeBytes = size, media = info)
}

/**
 * Add files to a book. Sound or film files are built into a local book;
 * for other books they are only reported. The remaining files are converted
 * one by one and their formats noted.
 */
suspend fun LibraryController.addFilesToBook(
    files: List<File>,
    book: BookRecord,
): FilesAdded {
    val split = withContext(Dispatchers.IO) { MediaOffer.splitFiles(files) }
    var result = FilesAdded(book = book)
    if (split.media.isNotEmpty()) {
        // For a book not held locally, only the number of offered files is reported.
        if (!book.isLocal) {
            // Media files are only built into books held locally.
            result = result.copy(
                problems = result.problems + FilesAdded.soundFilesLeftMessage(split.media.size),
            )
        } else {
            val background = withContext(Dispatchers.IO) {
                // Offered and other media files are read together into one audiobook plan.
                MediaScanner.readBook(split.media + split.pictures + split.nfos, MediaKind.audiobook)
            }
            // Report every offered file that did not make it into the plan.
            val kept = background?.files
            // An offered file counts as lost when the plan did not keep it. For example, 5 offered
            // files with 3 kept reports 2 by name; a null plan reports all 5.
            val lost = split.media.size - (kept?.size ?: 0)
            if (lost > 0) {
                val dropped = split.media.filterNot { dropped ->
                    kept != null && kept.any { it.path == dropped.path }
                }
                result = result.copy(
                    problems = result.problems + dropped.map {
                        Localizer.localize(
                            "%1\$@: not a sound or film file the app can read.",
                            it.name,
                        )
                    },
                )
            }
            if (background != null) {
                // Build on the library's current copy so earlier changes are kept; the passed book
                // is the fallback.
                val existing = recentBooks.firstOrNull { it.id == book.id } ?: book
                val built = withContext(Dispatchers.IO) { buildBook(existing, background) }
                updateBook(built)
                result = result.copy(book = built, tracks = background.files.size)
            }
        }
    }
    // Convert the remaining files and note each one's format.
    for (file in split.rest) {
        val converted = uploadBookFile(this, file, result.book)
        if (converted != null) {
            result = result.copy(book = converted)
        }
        // The format is noted even when conversion gives no book.
        result = result.copy(formats = result.formats + file.extension.uppercase())
    }
    return result
}

/** Make a shelf in [book]'s server library with the book on it; the book's details as they are now. */
@Throws(CalibreClientException::class)
suspend fun LibraryController.createShelf(name: String, book: BookRecord): BookDetails {
    val client = connectionFor(book)?.catalogClient
        ?: throw CalibreClientException.ServerError(Localizer.localize("Not connected to a server."))
    val bookId = book.calibreId
        ?: throw CalibreClientException.ServerError(Localizer.localize("Not connected to a server."))
    client.setOnShelf(bookId, client.createShelf(name), true)
    return client.fetchBookDetails(bookId)
}

/** Marks [record] read or unread in its Calibre-Web library; the book's details as they are now. */
@Throws(CalibreClientException::class)
suspend fun LibraryController.updateBookFlag(flag: Boolean, record: BookRecord): BookDetails {
    val client = connectionFor(record)?.catalogClient
        ?: throw CalibreClientException.ServerError(Localizer.localize("Not connected to a server."))
    return client.setRead(flag, record.calibreId ?: throw CalibreClientException.ServerError(Localizer.localize("Not connected to a server.")))
}

/** Archives [record] in its Calibre-Web library (it is then left out of syncing), or brings it back. */
@Throws(CalibreClientException::class)
suspend fun LibraryController.setSyncedState(flag: Boolean, record: BookRecord): BookDetails {
    val client = connectionFor(record)?.catalogClient
        ?: throw CalibreClientException.ServerError(Localizer.localize("Not connected to a server."))
    return client.setArchived(flag, record.calibreId ?: throw CalibreClientException.ServerError(Localizer.localize("Not connected to a server.")))
}

/** Puts [record] on the server shelf [shelf] or takes it off; the book's details as they are now. */
@Throws(CalibreClientException::class)
suspend fun LibraryController.setShelfMembership(shelf: Int, present: Boolean, record: BookRecord): BookDetails {
    val client = connectionFor(record)?.catalogClient
        ?: throw CalibreClientException.ServerError(Localizer.localize("Not connected to a server."))
    val bookId = record.calibreId ?: throw CalibreClientException.ServerError(Localizer.localize("Not connected to a server."))
    client.setOnShelf(bookId, shelf, present)
    return client.fetchBookDetails(bookId)
}
