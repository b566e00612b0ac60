package com.garrelia.core.storage

import com.garrelia.core.export.OpfCodec
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import java.io.File
import java.time.OffsetDateTime
import java.util.UUID

/** Loads book records from a Calibre library (metadata.db) or, when there is none,
 *  from a plain folder tree of ebook files on a [CloudDrive]. */
object CalibreLibrary {

    /** Storage URI for a book: `storage:<root>:<id>`. A leading `storage:` on the
     *  root is dropped first. */
    fun toStorageUri(host: String, opfId: String): String =
        "storage:${host.removePrefix("storage:")}:$opfId"

    class NotCalibreLibraryException : Exception("This is not a calibre library.")

    class LoadResult(
        val books: List<BookRecord>,
        val stamp: StorageStamp? = null,
    )

    private fun parseTimestampMillis(value: Any?): Long? {
        val s = value as? String ?: return null
        val parsed = runCatching { OffsetDateTime.parse(s.trim().replace(' ', 'T')) }.getOrNull() ?: return null
        val year = parsed.year
        /**
         * Both unparsable strings and dates in year 101 or earlier yield null. Replacing the space
         * lets "2021-03-04 10:00:00+00:00" parse as an ISO offset date-time.
         */
        if (year <= 101) return null
        return parsed.toInstant().toEpochMilli()
    }

    /**
     * Load the library rooted at `host`.
     *
     * - [stamp]: previously-returned stamp. When it equals the current stamp of
     *   metadata.db and that stamp has a value, returns null to skip reload.
     * - [db]: factory to open the downloaded metadata.db for SQL querying.
     */
    suspend fun loadLibrary(
        drive: CloudDrive,
        host: String,
        stamp: StorageStamp?,
        tmpDir: File,
        db: (File) -> SqlDatabase,
    ): LoadResult? {
        val dbItem = drive.getItem("metadata.db")
        if (dbItem == null || dbItem.isFolder) {
            // No metadata.db — plain folder of ebook files.
            return LoadResult(scanBooks(drive, host))
        }

        val newStamp = StorageStamp.fromResponse(dbItem)

        // Unchanged metadata.db with a real stamp: nothing to reload.
        if (stamp == newStamp && newStamp.hasValue()) return null

        // The random name keeps parallel loads from sharing one temp file. The finally block
        // deletes it whether the download, the query or the return ends the try.
        val tmp = File(tmpDir, "metadata-${UUID.randomUUID()}.db")
        try {
            drive.download("metadata.db", tmp)
            db(tmp).use { conn ->
                return LoadResult(readBooks(conn, host), newStamp)
            }
        } finally {
            tmp.delete()
        }
    }

    /** Read books out of an open metadata.db connection. Throws
     *  [NotCalibreLibraryException] when the database has no `books` table. */
    fun readBooks(conn: SqlDatabase, host: String): List<BookRecord> {
        val hasBooks = conn.query(
            "SELECT name FROM sqlite_master WHERE type='table' AND name='books'",
        )
        if (hasBooks.isEmpty()) throw NotCalibreLibraryException()

        // Fetch all relations in bulk, grouped by book.
        val booksAuthors = groupByBook(
            conn,
            "SELECT l.book, a.name FROM books_authors_link l JOIN authors a ON a.id = l.author ORDER BY l.id",
        )
        val booksTags = groupByBook(
            conn,
            "SELECT l.book, t.name FROM books_tags_link l JOIN tags t ON t.id = l.tag ORDER BY t.name",
        )
        val bookSeries = groupByBook(
            conn,
            "SELECT l.book, s.name FROM books_series_link l JOIN series s ON s.id = l.series",
        )
        val bookPublishers = groupByBook(
            conn,
            "SELECT l.book, p.name FROM books_publishers_link l JOIN publishers p ON p.id = l.publisher",
        )
        val bookRatings = groupByBook(
            conn,
            "SELECT l.book, r.rating FROM books_ratings_link l JOIN ratings r ON r.id = l.rating",
        )
        val bookLanguages = groupByBook(
            conn,
            "SELECT l.book, g.lang_code FROM books_languages_link l JOIN languages g ON g.id = l.lang_code ORDER BY l.item_order",
        )
        val bookComments = groupByBook(conn, "SELECT book, text FROM comments")
        val bookIdentifiers = groupByBook(
            conn,
            "SELECT book, type, val FROM identifiers ORDER BY id",
        )

        // File sizes come from the data table's `uncompressed_size`.
        val bookFiles = groupByBook(
            conn,
            "SELECT book, format, name, uncompressed_size FROM data ORDER BY id",
        )

        val books = conn.query(
            "SELECT id, title, timestamp, pubdate, series_index, path, uuid, has_cover FROM books ORDER BY id",
        )

        return books.map { row ->
            val calibreId = (row[0] as? Long) ?: 0L
            val path = row[5] as? String ?: ""
            // Without a stored uuid a random one is used, so that book's opfId changes on every
            // load.
            val uuid = (row[6] as? String) ?: UUID.randomUUID().toString()

            val files = (bookFiles[calibreId] ?: emptyList()).mapNotNull { fr ->
                val fmt = fr[0] as? String ?: return@mapNotNull null
                val fname = fr[1] as? String ?: return@mapNotNull null
                // The file URL is "<path>/<name>.<ext>" with the format lowercased, e.g. format
                // "EPUB" and name "Dune" give "Dune.epub".
                BookFile(
                    formatName = fmt.uppercase(),
                    format = BookFormat.fromString(fmt.lowercase()),
                    url = StorageUri.buildUrl(host, PathUtils.join(path, "$fname.${fmt.lowercase()}")),
                    sizeBytes = fr[2] as? Long,
                )
            }
            // metadata.db stores commas in author names as '|'; turn them back into commas.
            val rawNames = (booksAuthors[calibreId] ?: emptyList()).mapNotNull { it[0] as? String }
            val book = BookRecord(
                id = toStorageUri(host, uuid),
                title = row[1] as? String ?: "Unknown",
                authors = rawNames.map { it.replace('|', ',') },
                series = (bookSeries[calibreId]?.firstOrNull()?.get(0) as? String),
                seriesIndex = if (bookSeries[calibreId] != null) {
                    (row[4] as? Double) ?: (row[4] as? Long)?.toDouble()
                } else null,
                tags = (booksTags[calibreId] ?: emptyList()).mapNotNull { it[0] as? String },
                languages = (bookLanguages[calibreId] ?: emptyList()).mapNotNull { it[0] as? String },
                publisher = bookPublishers[calibreId]?.firstOrNull()?.get(0) as? String,
                publishedAt = parseTimestampMillis(row[3]),
                rating = (bookRatings[calibreId]?.firstOrNull()?.get(0) as? Long)
                    ?.let { ((it + 1) / 2).toInt() }
                    ?.takeIf { it > 0 },
                descriptionHTML = bookComments[calibreId]?.firstOrNull()?.get(0) as? String,
                files = files,
                coverURL = if ((row[7] as? Long ?: 0L) != 0L) {
                    // The cover is only assumed to be cover.jpg in the book folder when has_cover
                    // is non-zero.
                    StorageUri.buildUrl(host, PathUtils.join(path, "cover.jpg"))
                } else null,
                updatedAt = parseTimestampMillis(row[2]),
                fileSizeBytes = files.mapNotNull { it.sizeBytes }.maxOrNull(),
                libraryID = host,
                identifiers = (bookIdentifiers[calibreId] ?: emptyList()).mapNotNull { ir ->
                    val type = ir[0] as? String ?: return@mapNotNull null
                    val value = ir[1] as? String ?: return@mapNotNull null
                    type to value
                }.toMap(),
            )
            book
        }
    }

    /** Image extensions recognised as covers when scanning plain folders. */
    private val imageExtensions = setOf(
        "jpg", "jpeg", "png", "gif", "webp", "bmp", "tif", "tiff", "heic",
    )

    /** "<Title> - <Authors>" → (title, [authors]). Names join with " & "; a missing
     *  separator leaves the whole thing as the title. */
    private fun parseFolderName(name: String): Pair<String, List<String>> {
        val base = name.substringBeforeLast('.').trim()
        val parts = base.split(" - ").map { it.trim() }
        // "Dune - Frank Herbert & Brian Herbert.epub" gives ("Dune", [Frank Herbert, Brian
        // Herbert]). "A - B - C.epub" has three parts and stays whole as the title "A - B - C".
        if (parts.size != 2 || parts.any { it.isEmpty() }) return base.ifEmpty { name } to emptyList()
        val authors = parts[1].split(" & ").map { it.trim() }.filter { it.isNotEmpty() }
        return parts[0] to authors
    }

    /** Fallback for folders without metadata.db: walks the tree breadth-first (at most
     *  5000 folders, 8 levels deep). Files sharing a lowercased base name in one folder
     *  form one book; a matching image becomes its cover and a matching `.opf` its
     *  metadata. In a folder holding a single book, `cover`/`folder` images and
     *  `metadata.opf` apply to that book. */
    private suspend fun scanBooks(drive: CloudDrive, host: String): List<BookRecord> {
        val books = mutableListOf<BookRecord>()
        val queue = ArrayDeque(listOf("" to 0))
        var visited = 0
        // Failed listings count toward the 5000 as well.
        while (queue.isNotEmpty() && visited < 5000) {
            val (path, depth) = queue.removeFirst()
            visited++
            val kids = try {
                drive.listChildren(path)
            } catch (e: StorageError.NotOnStorageError) {
                // Only a failure on the root aborts the scan; an unreadable subfolder is skipped.
                if (path.isEmpty()) throw e
                continue
            }
            // metadata.opf in this folder, if any; used only when the folder holds a single book
            var folderOpf: StorageItem? = null
            val opfMap = LinkedHashMap<String, StorageItem>()
            val coverMap = LinkedHashMap<String, StorageItem>()
            // A sorted map keeps the book order stable for the same folder contents.
            val groups = sortedMapOf<String, MutableList<StorageItem>>() // base id → files
            fun visit(child: StorageItem) {
                // Folders at depth 8 are still listed, but their subfolders are never queued.
                if (child.isFolder) { if (depth < 8) queue.addLast(child.path to depth + 1); return }
                val ext = child.name.substringAfterLast('.', "").lowercase()
                // Base names are lowercased, so "Dune.EPUB" and "dune.pdf" form one book. A name
                // without a dot has an empty ext and is ignored unless it is a folder.
                val name = child.name.substringBeforeLast('.').lowercase()
                when {
                    // This test must come before the generic opf branch, or metadata.opf would be
                    // filed per book under the base name "metadata".
                    child.name.equals("metadata.opf", true) -> folderOpf = child
                    ext == "opf" -> opfMap[name] = child
                    ext in imageExtensions -> coverMap[name] = child
                    ext.isNotEmpty() && BookFormat.fromString(ext) != null ->
                        groups.getOrPut(name) { mutableListOf() }.add(child)
                }
            }
            kids.forEach(::visit)

            // With several books in one folder, cover/folder images and metadata.opf are ignored,
            // since they cannot be matched to one book.
            val folderOpfSolo = groups.size == 1 // single book: folder-wide cover and metadata.opf apply
            for ((bookPath, entries) in groups) {
                entries.sortWith(EntryOrderComparator())
                // Title and authors come from the first file after sorting, so that order decides
                // which file name is parsed.
                val (title, authors) = parseFolderName(entries[0].name)
                val files = entries.map { e ->
                    val fmt = e.name.substringAfterLast('.', "")
                    BookFile(fmt.uppercase(), BookFormat.fromString(fmt.lowercase()), StorageUri.buildUrl(host, e.path), e.size)
                }
                val book = BookRecord(
                    id = toStorageUri(host, PathUtils.join(path, bookPath)),
                    title = title,
                    authors = authors,
                    files = files,
                    coverURL = (coverMap[bookPath] ?: if (folderOpfSolo) coverMap["cover"] ?: coverMap["folder"] else null)
                        ?.let { StorageUri.buildUrl(host, it.path) },
                    updatedAt = entries.mapNotNull { it.modified }.maxOrNull(),
                    fileSizeBytes = files.mapNotNull { it.sizeBytes }.maxOrNull(),
                    libraryID = host,
                )
                val opf = opfMap[bookPath] ?: if (folderOpfSolo) folderOpf else null
                books.add(
                    if (opf != null) {
                        // A metadata file that cannot be read or parsed leaves the scanned record
                        // unchanged.
                        val meta = runCatching { OpfCodec.parseOpf(drive.readContent(opf.path)) }.getOrNull()
                        meta?.applyTo(book) ?: book
                    } else book,
                )
            }
        }
        return books
    }

    /** Runs [sql] and groups its rows by the book id in the first column (0 when it
     *  is not a Long); each row keeps only the remaining columns. */
    private fun groupByBook(conn: SqlDatabase, sql: String): Map<Long, List<List<Any?>>> =
        conn.query(sql).groupBy(
            keySelector = { (it[0] as? Long) ?: 0L },
            valueTransform = { it.drop(1) },
        )
}
