package com.garrelia.core.export

import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * The write primitives of an exported `metadata.db`: update a book's scalar
 * metadata and re-derive its normalized link rows, and add or remove its format rows.
 * The functions here are **stateless** and operate on an already-open [SqlSession].
 *
 * Each write runs in its own transaction, opened and committed by [runWithoutTriggers].
 */
object LibraryWriter {

    /** The SQL functions whose triggers can only run once they are registered on the session. */
    private val requiredFunctions = listOf("title_sort(", "uuid4(")

    /** Runs [block] in a transaction. If `title_sort()` and `uuid4()` can't both be registered,
     *  every trigger calling one of [requiredFunctions] is dropped for the block and recreated
     *  afterwards; on failure the transaction is rolled back. */
    private fun <T> runWithoutTriggers(
        db: SqlSession,
        block: () -> T,
    ): T {
        // The `&&` short-circuits, so `uuid4` is not registered once `title_sort` fails. A failure
        // of either one drops the triggers that call either function.
        val functionsPresent = db.forEachRow("title_sort", 1, ::computeTitleSort) &&
            db.forEachRow("uuid4", 0, ::generateUuid)
        // The triggers are dropped inside the transaction because SQLite DDL is transactional. A
        // ROLLBACK therefore brings back the dropped triggers, and no explicit recreation is
        // needed on failure.
        db.exec("BEGIN")
        try {
            val dropped = mutableListOf<Pair<String, String>>()
            if (!functionsPresent) {
                // Rows whose name or sql is not a string are skipped. Reading in `rowid` order
                // recreates the triggers in the order they were originally created.
                for ((name, sql) in db.query("SELECT name, sql FROM sqlite_master WHERE type='trigger' ORDER BY rowid")
                    .mapNotNull { row -> (row[0] as? String)?.let { name -> (row[1] as? String)?.let { sql -> name to sql } } }
                ) {
                    // This is a case-insensitive substring test on the trigger text, because SQL
                    // function names ignore case. Any text containing `title_sort(` or `uuid4(`
                    // counts.
                    if (requiredFunctions.any { sql.contains(it, ignoreCase = true) }) {
                        dropped.add(name to sql)
                    }
                }
            }
            for ((name, _) in dropped) {
                // Embedded double quotes are doubled, so a name like `a"b` becomes the identifier
                // `"a""b"`.
                db.exec("DROP TRIGGER \"${name.replace("\"", "\"\"")}\"")
            }
            val result = block()
            // Triggers are recreated from their stored CREATE text before COMMIT, so the library
            // is never committed without them.
            for ((_, sql) in dropped) db.exec(sql)
            db.exec("COMMIT")
            return result
        } catch (e: Exception) {
            // A failing ROLLBACK is swallowed so it cannot replace the exception from the block.
            runCatching { db.exec("ROLLBACK") }
            throw e
        }
    }

    /** Reads the given columns of the book with [uuid]; throws [LibraryException] when the
     *  book is no longer in the library. */
    private fun queryBookColumns(db: SqlSession, columns: String, uuid: String): List<Any?> =
        db.query("SELECT $columns FROM books WHERE uuid=?", listOf(uuid)).firstOrNull()
            ?.takeIf { it[0] is Long }
            ?: throw LibraryException(Localizer.localize("The book is no longer in the library."))

    /** Parses a Calibre timestamp (`YYYY-MM-DD HH:MM:SS[+HH:MM]`, read as UTC) to epoch millis, or null.
     *  Only the first 19 characters are used; the `0101-` undefined date and unparseable input give null. */
    fun parseTimestamp(s: String?): Long? {
        // The `0101-` prefix is the undefined date that `saveBook` writes when there is no publish
        // date. The length check guarantees `take(19)` yields a full date and time.
        if (s == null || s.startsWith("0101-") || s.length < 19) return null
        return runCatching {
            // Any offset after the 19th character is ignored. For example, `2021-03-04
            // 05:06:07+00:00` gives 1614834367000. An ISO `T` separator is accepted too.
            LocalDateTime.parse(s.take(19).replace('T', ' '), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                .toInstant(ZoneOffset.UTC).toEpochMilli()
        }.getOrNull()
    }

    /** The book's stored folder and its regenerated OPF. */
    data class Updated(val folder: String, val opf: String)

    /**
     * Update a book's scalar metadata and re-derive its normalized link rows
     * (authors/tags/series/publisher/rating/languages/comments/identifiers). All of it runs
     * in one transaction; returns the book's folder and the OPF rebuilt from [record].
     */
    fun saveBook(db: SqlSession, uuid: String, record: BookRecord, hasCover: Boolean?, nowMillis: Long): Updated {
        val row = queryBookColumns(db, "id, timestamp, has_cover, path", uuid)
        val bookId = row[0] as Long
        // Each entry is one author; blank ones are dropped, falling back to "Unknown".
        val authors = record.authors.map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { listOf("Unknown") }
        val authorSort = authors.joinToString(" & ") { OpfCodec.authorSort(it) }
        /**
         * A null `hasCover` keeps the stored flag. A missing stored flag counts as no cover.
         */
        val coverFlag = hasCover ?: (((row[2] as? Long) ?: 0L) != 0L)

        /**
         * All link rewrites commit or roll back together. The OPF below is only built after a
         * successful commit.
         */
        runWithoutTriggers(db) {
            // Scalar fields.
            db.execWithParams(
                "UPDATE books SET title=?, sort=?, author_sort=?, pubdate=?, series_index=?, has_cover=?, last_modified=? WHERE id=?",
                listOf(
                    record.title, OpfCodec.sortTitle(record.title), authorSort,
                    (record.publishedAt?.let(LibraryExporter::formatTimestamp) ?: "0101-01-01 00:00:00+00:00"),
                    record.seriesIndex ?: 1.0, if (coverFlag) 1L else 0L, LibraryExporter.formatTimestamp(nowMillis), bookId,
                ),
            )

            // Authors: capture the affected ids, clear, insert, GC orphans.
            val authorIds = queryLinkedIds(db, bookId, "books_authors_link", "author")
            // The ids were captured before this delete, so the GC below knows which targets this
            // book used to reference.
            db.execWithParams("DELETE FROM books_authors_link WHERE book=?", listOf(bookId))
            for (name in authors) {
                // Commas in an author name are stored as `|`. The sort value is still computed
                // from the original name.
                val aid = getOrCreateNamedId(db, "authors", name.replace(",", "|"), OpfCodec.authorSort(name))
                // The case-insensitive lookup can map two entries to one author row. OR IGNORE
                // keeps a repeated pair from aborting the save under a uniqueness constraint.
                db.execWithParams("INSERT OR IGNORE INTO books_authors_link(book, author) VALUES(?,?)", listOf(bookId, aid))
            }
            // The GC runs after the new links are inserted, so an author the book still has is not
            // deleted.
            deleteUnusedLinks(db, "authors", "books_authors_link", "author", authorIds)

            // Tags.
            val tagIds = queryLinkedIds(db, bookId, "books_tags_link", "tag")
            db.execWithParams("DELETE FROM books_tags_link WHERE book=?", listOf(bookId))
            // The sorted set drops exact duplicates and inserts tags in sorted order.
            for (tag in record.tags.map { it.trim() }.filter { it.isNotEmpty() }.toSortedSet()) {
                val tid = getOrCreateNamedId(db, "tags", tag, null)
                db.execWithParams("INSERT OR IGNORE INTO books_tags_link(book, tag) VALUES(?,?)", listOf(bookId, tid))
            }
            deleteUnusedLinks(db, "tags", "books_tags_link", "tag", tagIds)

            // Series.
            val seriesIds = queryLinkedIds(db, bookId, "books_series_link", "series")
            db.execWithParams("DELETE FROM books_series_link WHERE book=?", listOf(bookId))
            val series = record.series?.trim()?.takeIf { it.isNotEmpty() }
            if (series != null) {
                val sid = getOrCreateNamedId(db, "series", series, OpfCodec.sortTitle(series))
                // A plain INSERT is enough here because at most one series is linked.
                db.execWithParams("INSERT INTO books_series_link(book, series) VALUES(?,?)", listOf(bookId, sid))
            }
            deleteUnusedLinks(db, "series", "books_series_link", "series", seriesIds)

            // Publisher.
            val pubIds = queryLinkedIds(db, bookId, "books_publishers_link", "publisher")
            db.execWithParams("DELETE FROM books_publishers_link WHERE book=?", listOf(bookId))
            val publisher = record.publisher?.trim()?.takeIf { it.isNotEmpty() }
            if (publisher != null) {
                val pid = getOrCreateNamedId(db, "publishers", publisher, null)
                db.execWithParams("INSERT INTO books_publishers_link(book, publisher) VALUES(?,?)", listOf(bookId, pid))
            }
            deleteUnusedLinks(db, "publishers", "books_publishers_link", "publisher", pubIds)

            // Rating: stars capped at 5, stored doubled (2..10).
            db.execWithParams("DELETE FROM books_ratings_link WHERE book=?", listOf(bookId))
            val stars = record.rating
            if (stars != null && stars > 0) {
                // Stars are capped and doubled, so 3 stars become 6 and 7 stars become 10. Zero,
                // negative or null ratings leave no rating link.
                val rid = getOrCreateIdByColumn(db, "ratings", "rating", minOf(stars, 5) * 2L)
                db.execWithParams("INSERT INTO books_ratings_link(book, rating) VALUES(?,?)", listOf(bookId, rid))
            }

            // Languages.
            db.execWithParams("DELETE FROM books_languages_link WHERE book=?", listOf(bookId))
            // The list index becomes `item_order`, keeping the order `normalizeLanguages` returns.
            OpfCodec.normalizeLanguages(record.languages).forEachIndexed { index, code ->
                val lid = getOrCreateIdByColumn(db, "languages", "lang_code", code)
                db.execWithParams(
                    "INSERT OR IGNORE INTO books_languages_link(book, lang_code, item_order) VALUES(?,?,?)",
                    listOf(bookId, lid, index.toLong()),
                )
            }

            // Comments (description): a single non-empty row, else none.
            db.execWithParams("DELETE FROM comments WHERE book=?", listOf(bookId))
            val descriptionHTML = record.descriptionHTML?.trim()?.takeIf { it.isNotEmpty() }
            if (descriptionHTML != null) {
                db.execWithParams("INSERT INTO comments(book, text) VALUES(?,?)", listOf(bookId, descriptionHTML))
            }

            // Identifiers: replace them wholesale; the `calibre` and `uuid` types are never written.
            db.execWithParams("DELETE FROM identifiers WHERE book=?", listOf(bookId))
            for ((rawType, rawValue) in record.identifiers) {
                // Types are lowercased, so `ISBN` and `isbn` are written as the same type.
                val type = rawType.trim().lowercase()
                val value = rawValue.trim()
                if (type.isEmpty() || value.isEmpty() || type == "calibre" || type == "uuid") continue
                db.execWithParams(
                    "INSERT OR IGNORE INTO identifiers(book, type, val) VALUES(?,?,?)",
                    listOf(bookId, type, value),
                )
            }
        }

        // Regenerate the folder OPF from the record, preserving the stored UUID.
        val timestamp = parseTimestamp(row[1] as? String) ?: nowMillis
        /**
         * The timestamp comes from the stored row, falling back to now when it is unset or
         * unparseable. The cover file name is `cover.jpg` only when the book has a cover.
         */
        val opf = OpfCodec.buildOpf(
            record, uuid, bookId.toInt(),
            if (coverFlag) "cover.jpg" else null, timestamp, record.media,
        )
        return Updated(folder = row[3] as? String ?: "", opf = opf)
    }

    /** Where a format file lives: the book's folder and the file's name. */
    data class FormatPlace(val folder: String, val file: String)

    /**
     * Register/replace a format row on an exported book: its file name and [size] in
     * `data.uncompressed_size`, and bump the book's `last_modified`. [format] is stored
     * uppercase and used lowercase as the file extension. The base name is the one the
     * book's formats already use, else one built from its title and first author.
     * Throws [LibraryException] if the book has vanished.
     */
    fun resolveFormatPlace(
        db: SqlSession,
        uuid: String,
        format: String,
        size: Long,
        nowMillis: Long,
    ): FormatPlace {
        val row = queryBookColumns(db, "id, path, title, author_sort", uuid)
        val bookId = row[0] as Long
        /**
         * For example, `epub` gives the file extension `epub` and the stored format `EPUB`.
         */
        val storedExtension = format.lowercase()
        val storedFormat = format.uppercase()
        /**
         * All formats of a book share one base name, so any existing row's name is reused.
         */
        val existingNames = db.query("SELECT name FROM data WHERE book=?", listOf(bookId)).mapNotNull { it[0] as? String }
        /**
         * This picks the stored name of the earliest-linked author, or `Unknown` when the book has
         * no author link.
         */
        val authorSort = db.query(
            "SELECT name FROM authors JOIN books_authors_link ON authors.id=books_authors_link.author " +
                "WHERE books_authors_link.book=? ORDER BY books_authors_link.id",
            listOf(bookId),
        ).firstOrNull()?.get(0) as? String ?: "Unknown"
        /**
         * The built name carries the extension, which is stripped here. The extension is added
         * back when the place is returned.
         */
        val base = existingNames.firstOrNull()
            ?: LibraryExporter.buildFileBaseName(row[2] as? String ?: "Unknown", authorSort, storedExtension).substringBeforeLast('.')

        runWithoutTriggers(db) {
            upsertFormatRow(db, bookId, storedFormat, size, nowMillis, base)
        }
        /**
         * The name is re-read because an existing format row keeps its stored name, and only its
         * size is updated.
         */
        val resolvedBase = db.query(
            "SELECT name FROM data WHERE book=? AND format=?",
            listOf(bookId, storedFormat),
        ).firstOrNull()?.get(0) as? String ?: base
        return FormatPlace(row[1] as? String ?: "", "$resolvedBase.$storedExtension")
    }

    /**
     * Resolve a format file for deletion: drop its `data` row and bump the book's
     * `last_modified`. Returns where the file lives, or null if the book has no such
     * format; the caller maintains the on-disk file. [format] is matched uppercase and
     * used lowercase as the file extension.
     */
    fun resolveExistingFormat(
        db: SqlSession,
        uuid: String,
        format: String,
        nowMillis: Long,
    ): FormatPlace? {
        val row = queryBookColumns(db, "id, path", uuid)
        val bookId = row[0] as Long
        val storedFormat = format.uppercase()
        // When the format is absent, this returns null before any transaction, so `last_modified`
        // is not bumped.
        val existingBase = db.query(
            "SELECT name FROM data WHERE book=? AND format=?",
            listOf(bookId, storedFormat),
        ).firstOrNull()?.get(0) as? String ?: return null

        runWithoutTriggers(db) {
            deleteFormatRow(db, bookId, storedFormat, nowMillis)
        }
        return FormatPlace(row[1] as? String ?: "", "$existingBase.${format.lowercase()}")
    }

    /** `title_sort()` for the triggers: the sort title of a string argument, else null. */
    private fun computeTitleSort(args: List<Any?>): Any? = (args.firstOrNull() as? String)?.let(OpfCodec::sortTitle)

    /** `uuid4()` for the triggers: a random lowercase UUID. */
    private fun generateUuid(args: List<Any?>): Any? = java.util.UUID.randomUUID().toString().lowercase()

    /** Get or create a name-keyed row in a link-target table (`authors`, `series`,
     *  `tags`, `publishers`), returning its id. [table] is a fixed Calibre table name. */
    private fun getOrCreateNamedId(db: SqlSession, table: String, name: String, sort: String?): Long {
        // The lookup ignores case, so `tolkien` reuses a `Tolkien` row and keeps that row's
        // spelling.
        val existing = db.query("SELECT id FROM $table WHERE name=? COLLATE NOCASE", listOf(name)).firstOrNull()?.get(0) as Long?
        if (existing != null) return existing
        if (sort != null) db.execWithParams("INSERT INTO $table(name, sort) VALUES(?,?)", listOf(name, sort))
        else db.execWithParams("INSERT INTO $table(name) VALUES(?)", listOf(name))
        return db.lastInsertRowId()
    }

    /** Get or create a value-keyed row (`ratings.rating`, `languages.lang_code`), returning its id. */
    private fun getOrCreateIdByColumn(db: SqlSession, table: String, column: String, value: Any): Long {
        val existing = db.query("SELECT id FROM $table WHERE $column=?", listOf(value)).firstOrNull()?.get(0) as Long?
        if (existing != null) return existing
        db.execWithParams("INSERT INTO $table($column) VALUES(?)", listOf(value))
        return db.lastInsertRowId()
    }

    /** GC: drop each link target ([table]) that no longer has any [linkTable] row pointing at it.
     *  The caller snapshots [candidateIds] before clearing the book's links. */
    private fun deleteUnusedLinks(db: SqlSession, table: String, linkTable: String, column: String, candidateIds: List<Long>) {
        for (id in candidateIds) {
            // A count that cannot be read as a Long never deletes anything. Only an exact zero
            // removes the target.
            val stillUsed = db.query("SELECT COUNT(*) FROM $linkTable WHERE $column=?", listOf(id)).firstOrNull()?.get(0) as? Long
            if (stillUsed == 0L) db.execWithParams("DELETE FROM $table WHERE id=?", listOf(id))
        }
    }

    /** The ids in [column] of [table] linked to [bookId], read before a write clears them. */
    private fun queryLinkedIds(db: SqlSession, bookId: Long, table: String, column: String): List<Long> =
        db.query("SELECT $column FROM $table WHERE book=?", listOf(bookId)).mapNotNull { it[0] as? Long }

    /** Inserts the format row, or updates its size if it exists, then bumps the book's `last_modified`. */
    private fun upsertFormatRow(db: SqlSession, bookId: Long, storedFormat: String, size: Long, nowMillis: Long, base: String) {
        // On update, only the size changes and the row's `name` is left as stored.
        val formatExists = db.query("SELECT id FROM data WHERE book=? AND format=?", listOf(bookId, storedFormat)).isNotEmpty()
        if (!formatExists) {
            db.execWithParams(
                "INSERT INTO data(book, format, uncompressed_size, name) VALUES(?,?,?,?)",
                listOf(bookId, storedFormat, size, base),
            )
        } else {
            db.execWithParams("UPDATE data SET uncompressed_size=? WHERE book=? AND format=?", listOf(size, bookId, storedFormat))
        }
        // `last_modified` is bumped whether the row was inserted or updated.
        db.execWithParams("UPDATE books SET last_modified=? WHERE id=?", listOf(LibraryExporter.formatTimestamp(nowMillis), bookId))
    }

    /**
     * Removes this book's row for the format, then bumps the book's `last_modified`.
     */
    private fun deleteFormatRow(db: SqlSession, bookId: Long, storedFormat: String, nowMillis: Long) {
        db.execWithParams("DELETE FROM data WHERE book=? AND format=?", listOf(bookId, storedFormat))
        db.execWithParams("UPDATE books SET last_modified=? WHERE id=?", listOf(LibraryExporter.formatTimestamp(nowMillis), bookId))
    }
}
