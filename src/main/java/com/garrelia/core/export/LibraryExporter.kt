package com.garrelia.core.export

import java.io.File
import java.nio.file.FileAlreadyExistsException
import java.text.Normalizer
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

/**
 * Writes a library folder in Calibre's layout: `metadata.db` (whose schema is declared
 * here) plus, per book, the format files, cover and an OPF copy.
 */
object LibraryExporter {

    /**
     * Creates `metadata.db` in [folder] (or throws if one exists), then writes every
     * book's files and an OPF copy. Format copies that fail are reported in the returned
     * list instead of aborting the export. [onProgress] gets the index of each book
     * before it is written and the book count at the end.
     */
    fun exportLibrary(
        books: List<LibraryBook>,
        folder: File,
        openDb: (File) -> SqlSession,
        onProgress: ((Int) -> Unit)? = null,
    ): List<String> {
        // The folder may already exist; mkdirs gives both the database file and the per-book
        // directories below a parent.
        folder.mkdirs()
        val db = File(folder, "metadata.db")
        // Never overwrite an existing library.
        if (db.exists()) throw FileAlreadyExistsException(db.path)
        // Collects one readable message per format copy that threw, in the form "Title (EPUB):
        // message"; cover and OPF write failures are not reported here.
        val skipped = mutableListOf<String>()
        // use closes the session when the block ends, including when an exception escapes
        // mid-export; COMMIT is then never reached and the exception propagates to the caller, as
        // does any failure while creating the tables.
        openDb(db).use { session ->
            splitStatements(schemaTables).forEach { session.exec(it) }
            // One cache for the whole export, so a lookup-table row is inserted once and reused by
            // every later book that names it.
            val insert = IdCache(session)
            // The library_id row and all book, link and data rows are written inside this single
            // transaction.
            session.exec("BEGIN")
            // One random library uuid.
            val libraryUuid = UUID.randomUUID().toString().lowercase(Locale.ROOT)
            session.execWithParams("INSERT INTO library_id(uuid) VALUES(?)", listOf(libraryUuid))
            // Book ids follow list order: index 0 becomes id 1. The same id appears in the
            // directory name, the books row and the OPF.
            books.forEachIndexed { index, book ->
                onProgress?.invoke(index)
                val id = (index + 1).toLong()
                val rec = book.record
                // Only the first non-empty author names the directory and files: with authors ["",
                // "Ann Lee", "Bo Ek"] this is "Ann Lee", and with no usable author it is
                // "Unknown".
                val authorName = rec.authors.firstOrNull { it.isNotEmpty() } ?: "Unknown"
                // The relative path, e.g. "Ann Lee/Title (1)", is also stored as books.path, so
                // the on-disk layout and the database agree.
                val dirRelative = buildBookDirName(id.toInt(), rec.title, authorName)
                val dirUrl = File(folder, dirRelative)
                dirUrl.mkdirs()

                // Copy each format once (first file per extension wins).
                // (ext, stem, size) for the `data` rows.
                val exported = mutableListOf<Triple<String, String, Long>>()
                for (bf in book.files) {
                    val ext = bf.format.uppercase(Locale.ROOT)
                    // Extensions are compared upper-cased, so "epub" and "EPUB" count as one
                    // format. Only successful copies enter exported, so a later file with the same
                    // extension is still tried when an earlier copy failed.
                    if (exported.any { it.first == ext }) continue
                    val stem = buildFileBaseName(rec.title, authorName, ext.lowercase(Locale.ROOT))
                    // The file name uses the lower-case extension, while the data row stores the
                    // upper-case one.
                    val dst = File(dirUrl, "$stem.${ext.lowercase(Locale.ROOT)}")
                    try {
                        ProgressContext.Key.copyFile(bf.file, dst)
                        // The size is read from the copied file after the copy returned, not from
                        // the source.
                        exported.add(Triple(ext, stem, dst.length()))
                    } catch (e: Exception) {
                        // The loop moves on after a failure; this extension gets no data row
                        // unless a later file with it copies.
                        skipped.add("${rec.title} ($ext): ${e.message ?: e}")
                    }
                }

                // Cover bytes are written as cover.jpg whatever their encoding. A null cover or a
                // failed write leaves hasCover false, which stores has_cover 0 and passes no cover
                // name to the OPF.
                val hasCover = book.cover?.let {
                    runCatching { File(dirUrl, "cover.jpg").writeBytes(it) }.isSuccess
                } == true

                // Unlike authorName, this keeps every non-empty author in order for the link rows
                // and author_sort; the "Unknown" fallback guarantees at least one author row per
                // book.
                val authors = rec.authors.filter { it.isNotEmpty() }
                    .let { if (it.isEmpty()) listOf("Unknown") else it }
                // Each author's sort form is joined with " & ", so two authors give "sortA &
                // sortB".
                val authorSort = authors.joinToString(" & ") { OpfCodec.authorSort(it) }
                // Tags are trimmed before the emptiness check, so whitespace-only tags are
                // dropped.
                val tags = rec.tags.map { it.trim() }.filter { it.isNotEmpty() }
                // Taken per book, so last_modified can differ slightly between books of one
                // export.
                val now = formatTimestamp(System.currentTimeMillis())
                // A missing publication date is stored as the fixed value shown rather than NULL,
                // and a missing series index as 1.0, the column default; has_cover is bound as 1
                // or 0.
                session.execWithParams(
                    "INSERT INTO books(id, title, sort, timestamp, pubdate, series_index, " +
                        "author_sort, path, uuid, has_cover, last_modified)\n" +
                        "VALUES(?,?,?,?,?,?,?,?,?,?,?)",
                    listOf(
                        id, rec.title, OpfCodec.sortTitle(rec.title),
                        formatTimestamp(book.addedAt),
                        rec.publishedAt?.let(::formatTimestamp) ?: "0101-01-01 00:00:00+00:00",
                        (rec.seriesIndex ?: 1.0), authorSort, dirRelative, book.uuid,
                        (if (hasCover) 1L else 0L), now,
                    ),
                )
                // Written by hand because the trigger that would create this row is installed only
                // after COMMIT; pages and the other columns take their defaults.
                session.execWithParams("INSERT INTO books_pages_link(book) VALUES(?)", listOf(id))
                // Commas in author names become '|' for lookup and storage, while the sort value
                // comes from the unchanged name. INSERT OR IGNORE lets a name listed twice for one
                // book map to the same row without breaking UNIQUE(book, author).
                authors.forEach { name ->
                    val rowId = insert.lookupOrInsertMapped(
                        "authors", name.replace(",", "|"),
                        mapOf("sort" to OpfCodec.authorSort(name)),
                    )
                    session.execWithParams(
                        "INSERT OR IGNORE INTO books_authors_link(book, author) VALUES(?,?)",
                        listOf(id, rowId),
                    )
                }
                // toSortedSet drops exact duplicates and orders the tags. Names that differ only
                // in case reach the same row, because IdCache lowercases its key, and the repeated
                // link is ignored.
                tags.toSortedSet().forEach { tag ->
                    val rowId = insert.lookupOrInsertMapped("tags", tag)
                    session.execWithParams(
                        "INSERT OR IGNORE INTO books_tags_link(book, tag) VALUES(?,?)",
                        listOf(id, rowId),
                    )
                }
                // At most one series per book, matching UNIQUE(book) on the link table, so a plain
                // INSERT suffices; the series sort uses the same title-sort rule as book titles.
                rec.series?.trim()?.takeIf { it.isNotEmpty() }?.let { name ->
                    val rowId = insert.lookupOrInsertMapped(
                        "series", name, mapOf("sort" to OpfCodec.sortTitle(name)),
                    )
                    session.execWithParams(
                        "INSERT INTO books_series_link(book, series) VALUES(?,?)",
                        listOf(id, rowId),
                    )
                }
                // Publisher rows get only a name, and a book links to at most one publisher.
                rec.publisher?.trim()?.takeIf { it.isNotEmpty() }?.let { name ->
                    session.execWithParams(
                        "INSERT INTO books_publishers_link(book, publisher) VALUES(?,?)",
                        listOf(id, insert.lookupOrInsertMapped("publishers", name)),
                    )
                }
                // Ratings above zero are capped at 5 and doubled to the 0–10 scale that the
                // ratings CHECK allows: 4 becomes 8 and 7 becomes 10. Zero, negative or null
                // ratings write no row.
                rec.rating?.takeIf { it > 0 }?.let { rating ->
                    val rowId = insert.lookupOrInsert("ratings", "rating", (rating.coerceAtMost(5) * 2).toLong())
                    session.execWithParams(
                        "INSERT INTO books_ratings_link(book, rating) VALUES(?,?)",
                        listOf(id, rowId),
                    )
                }
                // item_order is each language's position in the list returned by
                // normalizeLanguages, so the first gets 0.
                OpfCodec.normalizeLanguages(rec.languages).forEachIndexed { order, lang ->
                    val rowId = insert.lookupOrInsert("languages", "lang_code", lang)
                    session.execWithParams(
                        "INSERT OR IGNORE INTO books_languages_link(book, lang_code, item_order) VALUES(?,?,?)",
                        listOf(id, rowId, order.toLong()),
                    )
                }
                // The description HTML is stored trimmed; a blank one writes no comments row.
                rec.descriptionHTML?.trim()?.takeIf { it.isNotEmpty() }?.let { html ->
                    session.execWithParams("INSERT INTO comments(book, text) VALUES(?,?)", listOf(id, html))
                }
                // Identifier types are trimmed and lower-cased. Entries with a blank type or
                // value, or of type calibre or uuid, are skipped. When two types become equal
                // after this, such as "ISBN" and " isbn", OR IGNORE keeps the first value.
                rec.identifiers.forEach { (rawType, rawVal) ->
                    val type = rawType.trim().lowercase(Locale.ROOT)
                    val value = rawVal.trim()
                    if (type.isNotEmpty() && value.isNotEmpty() && type != "calibre" && type != "uuid") {
                        session.execWithParams(
                            "INSERT OR IGNORE INTO identifiers(book, type, val) VALUES(?,?,?)",
                            listOf(id, type, value),
                        )
                    }
                }
                // Only formats whose file copy succeeded get a `data` row.
                exported.forEach { (ext, stem, size) ->
                    session.execWithParams(
                        "INSERT INTO data(book, format, uncompressed_size, name) VALUES(?,?,?,?)",
                        listOf(id, ext, size, stem),
                    )
                }
                // An unwritable OPF is ignored.
                runCatching {
                    // The OPF receives the same uuid, id, cover name and added date as the
                    // database row, so both describe the book alike.
                    File(dirUrl, "metadata.opf").writeText(
                        OpfCodec.buildOpf(
                            rec, book.uuid, id.toInt(),
                            if (hasCover) "cover.jpg" else null, book.addedAt,
                            rec.media,
                        ),
                    )
                }
            }
            // The schema statements after this point run outside any transaction, one by one; a
            // failure in any of them except the full-text ones propagates out of use.
            session.exec("COMMIT")

            // Indexes and triggers are created once the data is in.
            splitStatements(indexSchema).forEach { session.exec(it) }
            // Delete and foreign-key check triggers.
            splitStatements(buildTriggerSql()).forEach { session.exec(it) }
            // Full-text search tables are best-effort; failures are ignored.
            runCatching {
                // The first failing statement stops the remaining full-text statements, so these
                // tables may end up partly created.
                splitStatements(ftsSchema).forEach { session.exec(it) }
            }
            // 1667329129 = 0x63616c69 = "cali".
            session.exec("PRAGMA application_id = 1667329129")
            session.exec("PRAGMA user_version = 27")
        }
        // Remove a leftover rollback journal; the session is closed by `use` here.
        File(folder, "metadata.db-journal").delete()
        // Passing books.size, one past the last index, lets a listener tell completion apart from
        // the start of the final book.
        onProgress?.invoke(books.size)
        // An empty list means every format file was copied.
        return skipped
    }

    // Calibre's table schema.
    private val schemaTables: String = """
CREATE TABLE authors(id INTEGER PRIMARY KEY, name TEXT NOT NULL COLLATE NOCASE, sort TEXT COLLATE NOCASE,
    link TEXT NOT NULL DEFAULT '', UNIQUE(name));
CREATE TABLE books(id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL DEFAULT 'Unknown' COLLATE NOCASE,
    sort TEXT COLLATE NOCASE, timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, pubdate TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    series_index REAL NOT NULL DEFAULT 1.0, author_sort TEXT COLLATE NOCASE, path TEXT NOT NULL DEFAULT '', uuid TEXT,
    has_cover BOOL DEFAULT 0, last_modified TIMESTAMP NOT NULL DEFAULT '2000-01-01 00:00:00+00:00');
CREATE TABLE books_authors_link(id INTEGER PRIMARY KEY, book INTEGER NOT NULL, author INTEGER NOT NULL, UNIQUE(book, author));
CREATE TABLE books_languages_link(id INTEGER PRIMARY KEY, book INTEGER NOT NULL, lang_code INTEGER NOT NULL,
    item_order INTEGER NOT NULL DEFAULT 0, UNIQUE(book, lang_code));
CREATE TABLE books_plugin_data(id INTEGER PRIMARY KEY, book INTEGER NOT NULL, name TEXT NOT NULL, val TEXT NOT NULL, UNIQUE(book, name));
CREATE TABLE books_publishers_link(id INTEGER PRIMARY KEY, book INTEGER NOT NULL, publisher INTEGER NOT NULL, UNIQUE(book));
CREATE TABLE books_ratings_link(id INTEGER PRIMARY KEY, book INTEGER NOT NULL, rating INTEGER NOT NULL, UNIQUE(book, rating));
CREATE TABLE books_series_link(id INTEGER PRIMARY KEY, book INTEGER NOT NULL, series INTEGER NOT NULL, UNIQUE(book));
CREATE TABLE books_pages_link(book INTEGER PRIMARY KEY, pages INTEGER DEFAULT 0 NOT NULL, algorithm INTEGER DEFAULT 0 NOT NULL,
    format TEXT DEFAULT '' NOT NULL COLLATE NOCASE, format_size INTEGER DEFAULT 0 NOT NULL, timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    needs_scan INTEGER NOT NULL DEFAULT 0 CHECK(needs_scan IN (0, 1)), FOREIGN KEY (book) REFERENCES books(id) ON DELETE CASCADE);
CREATE TABLE books_tags_link(id INTEGER PRIMARY KEY, book INTEGER NOT NULL, tag INTEGER NOT NULL, UNIQUE(book, tag));
CREATE TABLE comments(id INTEGER PRIMARY KEY, book INTEGER NOT NULL, text TEXT NOT NULL COLLATE NOCASE, UNIQUE(book));
CREATE TABLE conversion_options(id INTEGER PRIMARY KEY, format TEXT NOT NULL COLLATE NOCASE, book INTEGER, data BLOB NOT NULL, UNIQUE(format, book));
CREATE TABLE custom_columns(id INTEGER PRIMARY KEY AUTOINCREMENT, label TEXT NOT NULL, name TEXT NOT NULL, datatype TEXT NOT NULL,
    mark_for_delete BOOL DEFAULT 0 NOT NULL, editable BOOL DEFAULT 1 NOT NULL, display TEXT DEFAULT '{}' NOT NULL,
    is_multiple BOOL DEFAULT 0 NOT NULL, normalized BOOL NOT NULL, UNIQUE(label));
CREATE TABLE data(id INTEGER PRIMARY KEY, book INTEGER NOT NULL, format TEXT NOT NULL COLLATE NOCASE,
    uncompressed_size INTEGER NOT NULL, name TEXT NOT NULL, UNIQUE(book, format));
CREATE TABLE feeds(id INTEGER PRIMARY KEY, title TEXT NOT NULL, script TEXT NOT NULL, UNIQUE(title));
CREATE TABLE identifiers(id INTEGER PRIMARY KEY, book INTEGER NOT NULL, type TEXT NOT NULL DEFAULT 'isbn' COLLATE NOCASE,
    val TEXT NOT NULL COLLATE NOCASE, UNIQUE(book, type));
CREATE TABLE languages(id INTEGER PRIMARY KEY, lang_code TEXT NOT NULL COLLATE NOCASE, link TEXT NOT NULL DEFAULT '', UNIQUE(lang_code));
CREATE TABLE library_id(id INTEGER PRIMARY KEY, uuid TEXT NOT NULL, UNIQUE(uuid));
CREATE TABLE metadata_dirtied(id INTEGER PRIMARY KEY, book INTEGER NOT NULL, UNIQUE(book));
CREATE TABLE annotations_dirtied(id INTEGER PRIMARY KEY, book INTEGER NOT NULL, UNIQUE(book));
CREATE TABLE preferences(id INTEGER PRIMARY KEY, key TEXT NOT NULL, val TEXT NOT NULL, UNIQUE(key));
CREATE TABLE publishers(id INTEGER PRIMARY KEY, name TEXT NOT NULL COLLATE NOCASE, sort TEXT COLLATE NOCASE,
    link TEXT NOT NULL DEFAULT '', UNIQUE(name));
CREATE TABLE ratings(id INTEGER PRIMARY KEY, rating INTEGER CHECK(rating > -1 AND rating < 11), link TEXT NOT NULL DEFAULT '', UNIQUE(rating));
CREATE TABLE series(id INTEGER PRIMARY KEY, name TEXT NOT NULL COLLATE NOCASE, sort TEXT COLLATE NOCASE,
    link TEXT NOT NULL DEFAULT '', UNIQUE(name));
CREATE TABLE tags(id INTEGER PRIMARY KEY, name TEXT NOT NULL COLLATE NOCASE, link TEXT NOT NULL DEFAULT '', UNIQUE(name));
CREATE TABLE last_read_positions(id INTEGER PRIMARY KEY, book INTEGER NOT NULL, format TEXT NOT NULL COLLATE NOCASE,
    user TEXT NOT NULL, device TEXT NOT NULL, cfi TEXT NOT NULL, epoch REAL NOT NULL, pos_frac REAL NOT NULL DEFAULT 0,
    UNIQUE(user, device, book, format));
CREATE TABLE annotations(id INTEGER PRIMARY KEY, book INTEGER NOT NULL, format TEXT NOT NULL COLLATE NOCASE,
    user_type TEXT NOT NULL, user TEXT NOT NULL, timestamp REAL NOT NULL, annot_id TEXT NOT NULL, annot_type TEXT NOT NULL,
    annot_data TEXT NOT NULL, searchable_text TEXT NOT NULL DEFAULT '', UNIQUE(book, user_type, user, format, annot_type, annot_id));
""".trimIndent()

    // Full-text search tables; built separately so a failure can be skipped.
    private val ftsSchema: String = """
CREATE VIRTUAL TABLE annotations_fts USING fts5(searchable_text, content = 'annotations', content_rowid = 'id',
    tokenize = 'unicode61 remove_diacritics 2');
CREATE VIRTUAL TABLE annotations_fts_stemmed USING fts5(searchable_text, content = 'annotations', content_rowid = 'id',
    tokenize = 'porter unicode61 remove_diacritics 2');
CREATE TRIGGER annotations_fts_insert_trg AFTER INSERT ON annotations BEGIN
    INSERT INTO annotations_fts(rowid, searchable_text) VALUES (NEW.id, NEW.searchable_text);
    INSERT INTO annotations_fts_stemmed(rowid, searchable_text) VALUES (NEW.id, NEW.searchable_text);
END;
CREATE TRIGGER annotations_fts_delete_trg AFTER DELETE ON annotations BEGIN
    INSERT INTO annotations_fts(annotations_fts, rowid, searchable_text) VALUES('delete', OLD.id, OLD.searchable_text);
    INSERT INTO annotations_fts_stemmed(annotations_fts_stemmed, rowid, searchable_text) VALUES('delete', OLD.id, OLD.searchable_text);
END;
CREATE TRIGGER annotations_fts_update_trg AFTER UPDATE ON annotations BEGIN
    INSERT INTO annotations_fts(annotations_fts, rowid, searchable_text) VALUES('delete', OLD.id, OLD.searchable_text);
    INSERT INTO annotations_fts(rowid, searchable_text) VALUES (NEW.id, NEW.searchable_text);
    INSERT INTO annotations_fts_stemmed(annotations_fts_stemmed, rowid, searchable_text) VALUES('delete', OLD.id, OLD.searchable_text);
    INSERT INTO annotations_fts_stemmed(rowid, searchable_text) VALUES (NEW.id, NEW.searchable_text);
END;
""".trimIndent()

    /**
     * Indexes on each link table's book and item columns and on the case-insensitive name and sort
     * columns; exportLibrary runs these after COMMIT.
     */
    private val indexSchema: String = """
CREATE INDEX books_pages_link_pidx ON books_pages_link(needs_scan);
CREATE INDEX authors_idx ON books(author_sort COLLATE NOCASE);
CREATE INDEX books_authors_link_aidx ON books_authors_link(author);
CREATE INDEX books_authors_link_bidx ON books_authors_link(book);
CREATE INDEX books_idx ON books(sort COLLATE NOCASE);
CREATE INDEX books_languages_link_aidx ON books_languages_link(lang_code);
CREATE INDEX books_languages_link_bidx ON books_languages_link(book);
CREATE INDEX books_publishers_link_aidx ON books_publishers_link(publisher);
CREATE INDEX books_publishers_link_bidx ON books_publishers_link(book);
CREATE INDEX books_ratings_link_aidx ON books_ratings_link(rating);
CREATE INDEX books_ratings_link_bidx ON books_ratings_link(book);
CREATE INDEX books_series_link_aidx ON books_series_link(series);
CREATE INDEX books_series_link_bidx ON books_series_link(book);
CREATE INDEX books_tags_link_aidx ON books_tags_link(tag);
CREATE INDEX books_tags_link_bidx ON books_tags_link(book);
CREATE INDEX comments_idx ON comments(book);
CREATE INDEX conversion_options_idx_a ON conversion_options(format COLLATE NOCASE);
CREATE INDEX conversion_options_idx_b ON conversion_options(book);
CREATE INDEX custom_columns_idx ON custom_columns(label);
CREATE INDEX data_idx ON data(book);
CREATE INDEX lrp_idx ON last_read_positions(book);
CREATE INDEX annot_idx ON annotations(book);
CREATE INDEX formats_idx ON data(format);
CREATE INDEX languages_idx ON languages(lang_code COLLATE NOCASE);
CREATE INDEX publishers_idx ON publishers(name COLLATE NOCASE);
CREATE INDEX series_idx ON series(name COLLATE NOCASE);
CREATE INDEX tags_idx ON tags(name COLLATE NOCASE);
""".trimIndent()

    /**
     * Assembles every trigger as one SQL text: the fixed triggers first, then the generated
     * foreign-key checks. Each trigger body holds several semicolons, so the text has to go
     * through splitStatements before execution.
     */
    fun buildTriggerSql(): String = buildString {
        append(
            """
CREATE TRIGGER books_pages_link_create_trigger AFTER INSERT ON books FOR EACH ROW BEGIN
    INSERT INTO books_pages_link(book) VALUES(NEW.id);
END;
CREATE TRIGGER books_delete_trg AFTER DELETE ON books BEGIN
    DELETE FROM books_authors_link WHERE book=OLD.id;
    DELETE FROM books_publishers_link WHERE book=OLD.id;
    DELETE FROM books_ratings_link WHERE book=OLD.id;
    DELETE FROM books_series_link WHERE book=OLD.id;
    DELETE FROM books_tags_link WHERE book=OLD.id;
    DELETE FROM books_languages_link WHERE book=OLD.id;
    DELETE FROM data WHERE book=OLD.id;
    DELETE FROM last_read_positions WHERE book=OLD.id;
    DELETE FROM annotations WHERE book=OLD.id;
    DELETE FROM comments WHERE book=OLD.id;
    DELETE FROM conversion_options WHERE book=OLD.id;
    DELETE FROM books_plugin_data WHERE book=OLD.id;
    DELETE FROM identifiers WHERE book=OLD.id;
END;
CREATE TRIGGER books_insert_trg AFTER INSERT ON books BEGIN
    UPDATE books SET sort=title_sort(NEW.title), uuid=uuid4() WHERE id=NEW.id;
END;
CREATE TRIGGER books_update_trg AFTER UPDATE ON books BEGIN
    UPDATE books SET sort=title_sort(NEW.title) WHERE id=NEW.id AND OLD.title <> NEW.title;
END;
CREATE TRIGGER series_insert_trg AFTER INSERT ON series BEGIN
    UPDATE series SET sort=title_sort(NEW.name) WHERE id=NEW.id;
END;
CREATE TRIGGER series_update_trg AFTER UPDATE ON series BEGIN
    UPDATE series SET sort=title_sort(NEW.name) WHERE id=NEW.id;
END;


""".trimIndent(),
        )
        // For each child table, two triggers reject an insert, or a change of book, that points at
        // a missing books row. The first value of each pair (lrp, annot) forms the trigger name;
        // the second is the table.
        for ((name, table) in listOf("comments" to "comments", "data" to "data", "lrp" to "last_read_positions", "annot" to "annotations")) {
            append(triggerForeignKeyCheck("fkc_${name}_insert", "INSERT", table))
            append(triggerForeignKeyCheck("fkc_${name}_update", "UPDATE OF book", table))
        }
        // Four-string lists are destructured by position. Each entry yields a trigger that aborts
        // deleting a parent row still referenced from its link table; the fourth value appears
        // only in the error text.
        for ((name, link, col, parent) in listOf(
            listOf("authors", "books_authors_link", "author", "authors"),
            listOf("languages", "books_languages_link", "lang_code", "language"),
            listOf("publishers", "books_publishers_link", "publisher", "publishers"),
            listOf("series", "books_series_link", "series", "series"),
            listOf("tags", "books_tags_link", "tag", "tags"),
        )) {
            append("CREATE TRIGGER fkc_delete_on_$name BEFORE DELETE ON $name BEGIN\n")
            // COUNT tells whether any link row still points at OLD.id; with no ELSE branch the
            // CASE yields NULL otherwise and the delete proceeds.
            append("    SELECT CASE WHEN (SELECT COUNT(id) FROM $link WHERE $col=OLD.id) > 0\n")
            append("    THEN RAISE(ABORT, 'Foreign key violation: $parent is still referenced') END;\nEND;\n")
        }
        // Five-part entries: trigger name, link table, link column, parent table and the word used
        // in the message. Each produces a BEFORE INSERT trigger on that link table.
        for ((trigger, link, col, parent, item) in listOf(
            listOf("fkc_delete_on_languages_link", "books_languages_link", "lang_code", "languages", "lang_code"),
            listOf("fkc_insert_books_authors_link", "books_authors_link", "author", "authors", "author"),
            listOf("fkc_insert_books_publishers_link", "books_publishers_link", "publisher", "publishers", "publisher"),
            listOf("fkc_insert_books_ratings_link", "books_ratings_link", "rating", "ratings", "rating"),
            listOf("fkc_insert_books_series_link", "books_series_link", "series", "series", "series"),
            listOf("fkc_insert_books_tags_link", "books_tags_link", "tag", "tags", "tag"),
        )) {
            append("CREATE TRIGGER $trigger BEFORE INSERT ON $link BEGIN\n")
            // The book is checked first, so a row with both a missing book and a missing item
            // reports the book.
            append("    SELECT CASE WHEN (SELECT id FROM books WHERE id=NEW.book) IS NULL\n")
            append("    THEN RAISE(ABORT, 'Foreign key violation: book not in books')\n")
            append("    WHEN (SELECT id FROM $parent WHERE id=NEW.$col) IS NULL\n")
            append("    THEN RAISE(ABORT, 'Foreign key violation: $item not in $parent') END;\nEND;\n")
        }
        // Update checks come in two parts: the _a trigger guards changes to the book column, the
        // _b trigger guards changes to the item column against its parent table.
        for ((name, link, col, parent, item) in listOf(
            listOf("authors", "books_authors_link", "author", "authors", "author"),
            listOf("languages", "books_languages_link", "lang_code", "languages", "lang_code"),
            listOf("publishers", "books_publishers_link", "publisher", "publishers", "publisher"),
            listOf("ratings", "books_ratings_link", "rating", "ratings", "rating"),
            listOf("series", "books_series_link", "series", "series", "series"),
            listOf("tags", "books_tags_link", "tag", "tags", "tag"),
        )) {
            append(triggerForeignKeyCheck("fkc_update_books_${name}_link_a", "UPDATE OF book", link))
            append("CREATE TRIGGER fkc_update_books_${name}_link_b BEFORE UPDATE OF $col ON $link BEGIN\n")
            append("    SELECT CASE WHEN (SELECT id FROM $parent WHERE id=NEW.$col) IS NULL\n")
            append("    THEN RAISE(ABORT, 'Foreign key violation: $item not in $parent') END;\nEND;\n")
        }
    }

    /** Trigger that aborts the [event] on [table] when `NEW.book` is not in `books`. */
    private fun triggerForeignKeyCheck(name: String, event: String, table: String): String =
        "CREATE TRIGGER $name BEFORE $event ON $table BEGIN\n" +
            "    SELECT CASE WHEN (SELECT id FROM books WHERE id=NEW.book) IS NULL\n" +
            "    THEN RAISE(ABORT, 'Foreign key violation: book not in books') END;\nEND;\n"

    /**
     * Splits SQL on `;`. A `CREATE TRIGGER … BEGIN … END;` spans several `;`s, so pieces
     * accumulate until the trigger ends in END with one more END than CASE.
     */
    fun splitStatements(sql: String): List<String> {
        val statements = mutableListOf<String>()
        var buffer = StringBuilder()
        // Worked trace: "CREATE TRIGGER t BEGIN SELECT CASE WHEN x THEN RAISE(ABORT,'m') END;
        // END;" splits into a piece ending "END", the piece " END" and an empty piece. After the
        // first piece the buffer has one END for one CASE, so it stays open. After the second it
        // has two ENDs for one CASE and is emitted. The empty tail only resets the buffer.
        for (piece in sql.split(';')) {
            // The ';' removed by split is restored only between pieces of one statement, so
            // emitted statements never end with ';'.
            if (buffer.isNotEmpty()) buffer.append(';')
            buffer.append(piece)
            val trimmed = buffer.toString().trim()
            // Blank pieces, such as the text after the final ';' or between ';;', produce no
            // statement.
            if (trimmed.isEmpty()) { buffer = StringBuilder(); continue }
            // Word boundaries keep words such as APPEND from counting as END. A ';' inside a
            // quoted literal is still treated as a split point, so SQL passed here must not
            // contain one.
            val keywords = Regex("\\b(CASE|END)\\b", RegexOption.IGNORE_CASE)
                .findAll(trimmed).map { it.value.uppercase() }.toList()
            // Statements other than triggers are complete at every ';'.
            val openedTrigger = trimmed.startsWith("CREATE TRIGGER", ignoreCase = true)
            val closed = !openedTrigger || (trimmed.endsWith("END", ignoreCase = true) &&
                keywords.count { it == "END" } == keywords.count { it == "CASE" } + 1)
            if (closed) { statements.add(trimmed); buffer = StringBuilder() }
        }
        // Text left in the buffer at the end, an unfinished trigger or a last statement without
        // ';', is still returned.
        buffer.toString().trim().takeIf { it.isNotEmpty() }?.let { statements.add(it) }
        return statements
    }

    @Volatile
    private var sanitizer: (String) -> String = { it }

    /**
     * File-name-safe form of [string]: diacritics are stripped; control characters,
     * characters illegal in Windows file names and all non-ASCII characters become '_';
     * runs of spaces collapse to one.
     */
    fun sanitize(string: String): String {
        // If the sanitizer throws, fall back to the raw string.
        val normalized = runCatching { sanitizer(string) }.getOrDefault(string)
        // NFD splits an accented letter into its base letter plus combining marks, which are then
        // removed: "é" becomes "e" and so survives instead of turning into '_'.
        val diacriticInsensitive = Normalizer.normalize(normalized, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
        val builder = StringBuilder()
        var i = 0
        // Iterating by code point turns a character outside the BMP, stored as two chars, into a
        // single '_' rather than two.
        while (i < diacriticInsensitive.length) {
            val cp = diacriticInsensitive.codePointAt(i)
            i += Character.charCount(cp)
            // Short-circuiting means toChar is only reached for ASCII code points. For example,
            // "Zoë: A/B" arrives here as "Zoe: A/B" and becomes "Zoe_ A_B".
            builder.append(if (cp < 0x20 || cp >= 0x80 || cp.toChar() in "\\/:*?\"<>|") '_' else cp.toChar())
        }
        // Splitting on single spaces and dropping empty parts collapses runs and trims both ends:
        // "  a   b " gives "a b". Tabs and newlines have already become '_'.
        return builder.split(' ').filter { it.isNotEmpty() }.joinToString(" ")
    }

    /**
     * Book directory relative to the library root: `Author/Title (id)`, each half
     * sanitized and capped in length.
     */
    fun buildBookDirName(id: Int, title: String, authorName: String): String {
        // Half the suffix length comes off the 40-character budget. For id 7 the suffix " (7)" has
        // 4 characters, so the limit is 40 - 2 - 2 = 36; for id 1234 it is 40 - 3 - 2 = 35.
        val suffix = " ($id)"
        val limit = 40 - suffix.length / 2 - 2
        // Truncation happens before trimming, so a cut that ends on a space or '.' is cleaned up;
        // the title below keeps trailing dots and loses only spaces.
        val author = sanitize(authorName).take(limit).trimEnd(' ', '.')
        val safeTitle = sanitize(title).take(limit).trim(' ')
        // Each half falls back to "Unknown" when sanitizing and trimming leave nothing, e.g. a
        // title made only of spaces.
        return "${author.ifEmpty { "Unknown" }}/${safeTitle.ifEmpty { "Unknown" }}$suffix"
    }

    /**
     * File stem `Title - Author` for a format; the caller appends ".fmt".
     */
    fun buildFileBaseName(title: String, authorName: String, fmt: String): String {
        // The budget shrinks by half the length of ".fmt": for "epub" (5/2 = 2) each half keeps at
        // most 36 characters, for "htmlz" (6/2 = 3) 35.
        val limit = 40 - (fmt.length + 1) / 2 - 2
        // Only the title falls back to "Unknown"; an empty author leaves "Title - " with the
        // separator still in place.
        val safeTitle = sanitize(title).take(limit).trim(' ').ifEmpty { "Unknown" }
        val author = sanitize(authorName).take(limit).trim(' ')
        var base = "$safeTitle - $author"
        // Trailing dots are stripped from the whole stem, so author "Smith Jr." gives "Title -
        // Smith Jr" and the file name has no ".." before its extension.
        while (base.endsWith(".")) base = base.dropLast(1)
        return base
    }

    /** "yyyy-MM-dd HH:mm:ss.SSSSSS+00:00" (UTC). */
    private val timestampFormat: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS").withZone(ZoneOffset.UTC)

    /**
     * Millisecond input fills only the first three of the six fraction digits: 1500 becomes
     * "1970-01-01 00:00:01.500000+00:00". The offset is appended as text because the pattern has
     * no zone field.
     */
    fun formatTimestamp(epochMillis: Long): String =
        timestampFormat.format(Instant.ofEpochMilli(epochMillis)) + "+00:00"

    /** Row ids of the lookup-table rows already written in this export. */
    private class IdCache(private val db: SqlSession) {
        /**
         * Keys join the table name and the value with the control character U+001F, keeping keys
         * of different tables apart; the map lives only for one export call.
         */
        private val idCache = mutableMapOf<String, Long>() // table + '\u001f' + key → id

        /** Insert of a single [column] value (ratings, languages), matched exactly. */
        fun lookupOrInsert(table: String, column: String, value: Any): Long =
            idCache.getOrPut(table + "\u001f" + value) {
                // getOrPut runs this block only on a miss, so each value is inserted once per
                // export. The key uses the value's string form, so rating 8 gives "ratings" +
                // U+001F + "8". If the insert throws, nothing is cached and the exception
                // propagates.
                db.execWithParams("INSERT INTO $table($column) VALUES(?)", listOf(value))
                // The row id is read right after the insert on the same session, before any other
                // statement runs.
                db.lastInsertRowId()
            }

        /** Insert by `name` plus extra columns (authors and series: sort); the name is
         *  matched case-insensitively. */
        fun lookupOrInsertMapped(table: String, name: String, extras: Map<String, String> = emptyMap()): Long =
            idCache.getOrPut(table + "\u001f" + name.lowercase()) {
                // Extra column names are sorted and their values bound in that same order, so a
                // "sort" extra yields INSERT INTO authors(name,sort) VALUES(?,?).
                val columns = listOf("name") + extras.keys.sorted()
                db.execWithParams(
                    "INSERT INTO $table(${columns.joinToString(",")}) " +
                        "VALUES(${columns.joinToString(",") { "?" }})",
                    listOf(name) + extras.keys.sorted().map { extras[it] ?: "" },
                )
                db.lastInsertRowId()
            }
    }

}
