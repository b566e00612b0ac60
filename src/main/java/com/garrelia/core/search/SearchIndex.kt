package com.garrelia.core.search

import com.garrelia.core.assistant.TextChunker
import com.garrelia.core.epub.Book
import com.garrelia.core.epub.EpubPaths
import com.garrelia.core.export.SqlSession
import com.garrelia.core.notes.HtmlTextExtractor
import com.garrelia.core.reader.TextRange
import java.util.Locale

/**
 * Full-text index over book passages, using FTS5 when available and a LIKE fallback for SQLite
 * builds without FTS5.
 */
class SearchIndex(private val db: SqlSession) {
    /**
     * Read from the stored DDL of passages rather than from whether the FTS5 CREATE succeeded,
     * because an existing plain table makes CREATE ... IF NOT EXISTS a no-op that throws nothing;
     * every query branch depends on it.
     */
    private val hasFts5: Boolean
    /**
     * True only when markStaleBooks marked books during construction; a freshly created database
     * and an already current one both give false.
     */
    private val ready: Boolean
    /**
     * Rowid cursor for trimRedundantText: each batch starts after it, so every row is visited once
     * per instance even when left unchanged. It lives in memory only and restarts at 0 with a new
     * instance.
     */
    private var lastRowId = 0L
    /**
     * Set when trimRedundantText clears any text value, so VACUUM runs once, after the last batch,
     * to reclaim the freed space.
     */
    private var vacuumNeeded = false

    init {
        runCatching { db.query("PRAGMA journal_mode=WAL") }
        // Caps, in bytes, how large the journal file may stay after a checkpoint.
        runCatching { db.query("PRAGMA journal_size_limit = 1048576") }
        // Truncates any WAL left over before setup writes anything.
        checkpointWal()
        // Counted before the CREATE statements below, so it tells a brand-new database (0) from
        // one that already had passages; a failed or empty result gives null and is treated as
        // existing.
        val existedBeforeSetup = db.query(
            "SELECT count(*) FROM sqlite_master WHERE name = 'passages'",
        ).firstOrNull()?.firstOrNull()?.asLong()
        val firstCreation = existedBeforeSetup == 0L
        // One metadata row per book; stamp is the column markStaleBooks prefixes, and indexed
        // holds seconds as a REAL.
        db.exec(
            """
            CREATE TABLE IF NOT EXISTS books(key TEXT PRIMARY KEY, library TEXT, title TEXT, author TEXT,
              format TEXT, stamp TEXT, passages INTEGER, indexed REAL);
            """.trimIndent().trimEnd(';'),
        )
        // FTS5 indexes only body; the other columns are stored for display and filtering.
        // remove_diacritics 2 lets accented and plain letters match each other.
        try {
            db.exec(
                """
                CREATE VIRTUAL TABLE IF NOT EXISTS passages USING fts5(body, text UNINDEXED, key UNINDEXED,
                  chapter UNINDEXED, path UNINDEXED, heading UNINDEXED, offset UNINDEXED,
                  tokenize = 'unicode61 remove_diacritics 2');
                """.trimIndent().trimEnd(';'),
            )
        } catch (e: Exception) {
            // No FTS5 in this SQLite build: fall back to a plain table searched with LIKE.
            db.exec("CREATE TABLE IF NOT EXISTS passages(body TEXT, text TEXT, key TEXT, chapter INTEGER, path TEXT," +
                "\n  heading TEXT, offset INTEGER)")
            // Serves the per-book DELETE in indexBook, which filters on key.
            db.exec("CREATE INDEX IF NOT EXISTS passages_key ON passages(key)")
        }
        val ddl = (db.query(
            "SELECT sql FROM sqlite_master WHERE name = 'passages'",
        ).firstOrNull()?.firstOrNull() as? String).orEmpty()
        hasFts5 = ddl.contains("fts5", ignoreCase = true)
        // A new database starts at the current version; an existing one may need its books marked stale.
        ready = if (firstCreation) {
            // A write failure here is ignored; the constructor still finishes.
            runCatching { db.exec("PRAGMA user_version = $PASSAGE_VERSION") }
            false
        } else {
            // Its result becomes ready: true only when an upgrade actually marked books.
            markStaleBooks()
        }
    }

    /**
     * Returns the flag computed once in the constructor; it never changes afterwards.
     */
    fun isReady(): Boolean = ready

    /**
     * Upgrading from version 0 or 1 marks every non-PDF book stale so it is indexed again.
     * Returns true when books were marked.
     */
    private fun markStaleBooks(): Boolean {
        // A failed read returns false without touching the books table.
        val version = runCatching {
            db.query("PRAGMA user_version").firstOrNull()?.firstOrNull()?.asLong()
        }.getOrNull() ?: return false
        // Only versions 0 and 1 are upgraded here; any other value returns false unchanged.
        if (version != 0L && version != 1L) return false
        db.exec("BEGIN")
        try {
            // Prepends the prefix once: a stamp "abc" becomes "stale|abc", a null stamp becomes
            // "stale|", and a stamp already starting with "stale|" is skipped. Books whose format
            // is PDF, in any letter case, are never touched.
            db.execWithParams(
                "UPDATE books SET stamp = ? || coalesce(stamp, '') " +
                    "WHERE (stamp IS NULL OR substr(stamp, 1, ?) != ?) " +
                    "AND upper(coalesce(format, '')) != 'PDF'",
                listOf(STALE_STAMP_PREFIX, STALE_STAMP_PREFIX.length.toLong(), STALE_STAMP_PREFIX),
            )
            // Version 0 moves to BOOK_STAMP_VERSION (3) so trimRedundantText still runs its
            // batches; version 1 goes straight to PASSAGE_VERSION (2), where trimming reports done
            // at once.
            db.exec("PRAGMA user_version = ${if (version == 0L) BOOK_STAMP_VERSION else PASSAGE_VERSION}")
            db.exec("COMMIT")
        } catch (_: Exception) {
            // Any failure undoes both the stamp update and the version change, so the next
            // construction tries again.
            runCatching { db.exec("ROLLBACK") }
            return false
        }
        return true
    }

    private fun checkpointWal() {
        // TRUNCATE copies the WAL into the database and resets it to zero length; errors are
        // ignored.
        runCatching { db.query("PRAGMA wal_checkpoint(TRUNCATE)") }
    }

    /** Replaces one book's passages and its metadata row in a single transaction. */
    @Synchronized
    fun indexBook(entry: TextIndexEntry, passages: List<TextPassage>) {
        // Deleting and inserting in one transaction means a failure leaves the book's previous
        // passages and metadata in place.
        db.exec("BEGIN")
        try {
            db.execWithParams("DELETE FROM passages WHERE key = ?", listOf(entry.key))
            for (item in passages) {
                // Empty passages produce no row.
                if (item.text.isEmpty()) continue
                // "body" spaces out CJK characters so the tokenizer can split them. "text" keeps the
                // original only when it cannot be rebuilt from body.
                val joined = joinOffsets(item.text, item.breaks)
                val body = spaceOutCjk(joined)
                // Example: "東京" with no breaks gives body " 東  京 ", which removeCjkSpaces turns
                // back into "東京", so text is stored as NULL. When breaks exist, joined carries
                // BREAK_MARKER, and search later rebuilds the markers from body with
                // MarkedText.parseMarked.
                val originalForBody = item.text
                    .takeIf { item.text.contains(BREAK_MARKER) || (body != joined && removeCjkSpaces(body) != joined) }
                db.execWithParams(
                    "INSERT INTO passages(body, text, key, chapter, path, heading, offset) VALUES(?,?,?,?,?,?,?)",
                    listOf(body, originalForBody, entry.key, item.chapter.toLong(), item.path, item.heading,
                        item.offset.toLong()),
                )
            }
            // passages records the size of the list passed in; indexedAt is stored in seconds,
            // e.g. 1500 ms becomes 1.5, and toBook multiplies it back.
            db.execWithParams(
                "INSERT OR REPLACE INTO books(key, library, title, author, format, stamp, passages, indexed) " +
                    "VALUES(?,?,?,?,?,?,?,?)",
                listOf(entry.key, entry.library, entry.title, entry.author, entry.format, entry.stamp,
                    passages.size.toLong(), entry.indexedAt / 1000.0),
            )
            db.exec("COMMIT")
        } catch (e: Exception) {
            // Rollback is best effort; the original exception is rethrown to the caller.
            runCatching { db.exec("ROLLBACK") }
            throw e
        }
        // Checkpoints only after a successful commit, keeping the WAL from growing across many
        // books.
        checkpointWal()
    }

    /**
     * Clears stored "text" values that can be rebuilt from "body", one batch of rows per call.
     * Returns true when nothing is left to trim.
     */
    @Synchronized
    fun trimRedundantText(limit: Int = REDUNDANT_TEXT_BATCH_SIZE): Boolean {
        // A failed read counts as version 0, so trimming still proceeds.
        val version = runCatching {
            db.query("PRAGMA user_version").firstOrNull()?.firstOrNull()?.asLong()
        }.getOrNull() ?: 0L
        // Only databases at 0 or BOOK_STAMP_VERSION need trimming; at PASSAGE_VERSION or any other
        // value the job is reported done.
        if (version != 0L && version != BOOK_STAMP_VERSION) return true
        // Keyset paging on rowid: each call reads at most limit rows after the cursor that still
        // hold a text value.
        val batch = db.query(
            "SELECT rowid, body, text FROM passages WHERE rowid > ? AND text IS NOT NULL " +
                "ORDER BY rowid LIMIT ?",
            listOf(lastRowId, limit.toLong()),
        )
        // An empty batch means the scan reached the end. The version moves to PASSAGE_VERSION so
        // later calls return true at the version check, and VACUUM runs only if some row was
        // cleared.
        if (batch.isEmpty()) {
            db.exec("PRAGMA user_version = $PASSAGE_VERSION")
            if (vacuumNeeded) runCatching { db.exec("VACUUM") }
            checkpointWal()
            return true
        }
        db.exec("BEGIN")
        try {
            for (row in batch) {
                // The cursor advances for every row read, including skipped ones, so a row kept on
                // purpose is not read again by this instance.
                val rowId = row[0].asLong() ?: continue
                lastRowId = maxOf(lastRowId, rowId)
                val body = row[1] as? String ?: continue
                val original = row[2] as? String ?: continue
                // Text is cleared only when it equals body with CJK spacing removed and holds no
                // BREAK_MARKER, mirroring the round-trip check in indexBook, so the value search
                // derives from body matches what was stored.
                if (removeCjkSpaces(body) != original || original.contains(BREAK_MARKER)) continue
                db.execWithParams("UPDATE passages SET text = NULL WHERE rowid = ?", listOf(rowId))
                vacuumNeeded = true
            }
            db.exec("COMMIT")
        } catch (e: Exception) {
            runCatching { db.exec("ROLLBACK") }
            throw e
        }
        checkpointWal()
        // false tells the caller to call again for the next batch.
        return false
    }

    /** Deletes every indexed book and passage. */
    @Synchronized
    fun clear() {
        db.exec("DELETE FROM passages")
        db.exec("DELETE FROM books")
        // FTS5's special 'optimize' command, written as an insert into the column named after the
        // table, merges the index after the deletions; the plain fallback table has no such
        // command.
        if (hasFts5) runCatching { db.exec("INSERT INTO passages(passages) VALUES('optimize')") }
        // VACUUM shrinks the file; a failure is ignored because the rows are already gone.
        runCatching { db.exec("VACUUM") }
    }

    /**
     * A failed query yields an empty list rather than an exception; rows come back sorted by
     * title.
     */
    @Synchronized
    fun allBooks(): List<TextIndexEntry> = runCatching {
        db.query(
            "SELECT key, library, title, author, format, stamp, passages, indexed FROM books ORDER BY title",
        )
    }.getOrElse { emptyList() }.map { toBook(it) }

    private fun toBook(row: List<Any?>): TextIndexEntry {
        // The REAL column may come back as a number or as text.
        val indexedSeconds = (row[7] as? Number)?.toDouble() ?: row[7].asString()?.toDoubleOrNull() ?: 0.0
        // Missing text columns become empty strings and a missing passage count becomes 0; seconds
        // go back to milliseconds with rounding, e.g. 1.5 becomes 1500.
        return TextIndexEntry(
            row[0].asString().orEmpty(),
            row[1].asString().orEmpty(),
            row[2].asString().orEmpty(),
            row[3].asString().orEmpty(),
            row[4].asString().orEmpty(),
            row[5].asString().orEmpty(),
            row[6].asLong()?.toInt() ?: 0,
            Math.round(indexedSeconds * 1000),
        )
    }

    @Synchronized
    fun search(query: String, books: Set<String>? = null, limit: Int = SEARCH_LIMIT): List<TextMatch> {
        // Terms come from tokenize, so a query of only punctuation or spaces returns nothing
        // without touching the passages table.
        val terms = tokenize(query)
        if (terms.isEmpty()) return emptyList()
        val bookInfo = HashMap<String, TextIndexEntry>()
        // Metadata for every book is loaded once per search and joined to hits by key in memory.
        for (book in allBooks()) bookInfo.putIfAbsent(book.key, book)
        data class Candidate(
            val key: String,
            val search: String,
            val original: String?,
            val chapter: Int,
            val path: String?,
            val heading: String?,
            val offset: Int,
        )
        val candidates = (if (hasFts5) {
            // Each term becomes a quoted FTS5 phrase, and the phrases are joined by spaces, which
            // FTS5 reads as AND; embedded double quotes are doubled. E.g. `night rain` gives
            // `"night"* "rain"*`, while `1984` gives `"1984"` with no star, since a digit is not
            // alphabetic.
            val match = terms.joinToString(" ") { term ->
                val quoted = "\"" + spaceOutCjk(term).trim(' ').replace("\"", "\"\"") + "\""
                val last = term.codePointBefore(term.length)
                // Words ending in a letter match as prefixes; CJK characters match whole.
                if (Character.isAlphabetic(last) && !isCjk(last)) "$quoted*" else quoted
            }
            // The book filter is applied after the query, so six times the limit is fetched to
            // leave enough rows once other books are dropped.
            val fetch = if (books != null) limit * 6 else limit
            db.query(
                "SELECT body, text, key, chapter, path, heading, offset FROM passages WHERE passages MATCH ? " +
                    "ORDER BY rank LIMIT ?",
                listOf(match, fetch.toLong()),
            )
        } else {
            // Every term must appear in body via LIKE. Spaces in the spaced-out term become '_',
            // which LIKE matches to any one character, so "東京" becomes "%東__京%" and matches the
            // stored " 東  京 ". This branch always fetches limit * 6 rows and has no rank ordering.
            val where = terms.joinToString(" AND ") { "body LIKE ?" }
            db.query(
                "SELECT body, text, key, chapter, path, heading, offset FROM passages WHERE $where LIMIT ?",
                terms.map { "%${spaceOutCjk(it).trim(' ').replace(' ', '_')}%" } + (limit * 6).toLong(),
            )
        }).map { row ->
            val key = row[2].asString().orEmpty()
            // Rows of books outside the requested set are dropped here; a null set means all
            // books.
            if (books != null && key !in books) null else Candidate(
                key = key,
                search = row[0].asString().orEmpty(),
                original = row[1].asString(),
                chapter = row[3].asLong()?.toInt() ?: 0,
                path = row[4].asString(),
                heading = row[5].asString(),
                offset = row[6].asLong()?.toInt() ?: 0,
            )
        }.filterNotNull()
        val results = mutableListOf<TextMatch>()
        val seen = HashSet<String>()
        for (candidate in candidates) {
            // A stored text is used as is; otherwise the text is rebuilt from body by removing CJK
            // spacing and parsing break markers. The index searches shown, and mapRange turns a
            // range in shown into one in text, which offsets and matched refer to.
            val view = candidate.original?.let { MarkedText.plain(it) } ?: MarkedText.parseMarked(removeCjkSpaces(candidate.search))
            val offset = candidate.offset
            val index = FoldedTextIndex(view.shown)
            // LIKE matches loosely; keep only passages in which every term is found.
            if (!hasFts5 && !terms.all { index.find(it) != null }) continue
            // The earliest hit among all terms anchors the match; extendToPhrase widens it when
            // the whole query phrase starts there.
            val firstPosition = terms.mapNotNull { index.find(it) }.minByOrNull { it.start }
            val displayRange = firstPosition?.let { extendToPhrase(it, terms, index) }
            val searchRange = displayRange?.let { view.mapRange(it) }
            // Passage offset plus the hit's start in text, e.g. passage offset 1800 and hit at 42
            // give 1842; with no hit it is the passage offset.
            val locator = offset + (searchRange?.start ?: 0)
            val book = bookInfo[candidate.key]
            val match = TextMatch(
                key = candidate.key,
                library = book?.library.orEmpty(),
                title = book?.title.orEmpty(),
                author = book?.author.orEmpty(),
                format = book?.format.orEmpty(),
                chapter = candidate.chapter,
                path = candidate.path,
                heading = candidate.heading,
                offset = locator,
                matched = searchRange?.let { view.text.substring(it.start, it.end) }.orEmpty(),
            )
            // Rows yielding the same locator string are kept once; with FTS5 the one kept is the
            // best ranked.
            if (!seen.add(match.buildLocator())) continue
            // The snippet is cut from shown around the display range, not from text.
            val snippet = buildSnippet(view.shown, displayRange, terms)
            results += match.copy(snippet = snippet.first, highlights = snippet.second)
            // Stops at limit matches even if more candidates remain.
            if (results.size >= limit) break
        }
        return results
    }

    companion object {
        /** Prefix that marks a book's stamp as out of date. */
        private const val STALE_STAMP_PREFIX = "stale|"
        /**
         * user_version values: 0 and 1 are upgraded by markStaleBooks, BOOK_STAMP_VERSION marks a
         * database whose passage rows still await trimRedundantText, and PASSAGE_VERSION is the
         * finished state, also written for new databases.
         */
        private const val BOOK_STAMP_VERSION = 3L
        private const val PASSAGE_VERSION = 2L
        /**
         * Rows read per trimRedundantText call.
         */
        private const val REDUNDANT_TEXT_BATCH_SIZE = 300
        /**
         * Default maximum number of matches returned by search.
         */
        private const val SEARCH_LIMIT = 300

        /** Separates joined pieces of a passage at its break offsets. */
        private const val BREAK_MARKER = '\u001f'

        /**
         * Runs of any whitespace, including Unicode space separators, NEL and vertical tab;
         * snippets collapse each run to one space.
         */
        private val WHITESPACE = Regex("[\\t\\n\\x0B\\f\\r\\p{Z}\\u0085]+")

        /** Sentence-ending punctuation directly followed by an uppercase letter. */
        private val SENTENCE_GAP = Regex("([.!?\u2026:;\u201d\u2019\"\u00bb)])(?=\\p{Lu})")

        /**
         * Converts SQLite values: BLOBs arriving as ByteArray are decoded as UTF-8, and other
         * non-null values use toString.
         */
        private fun Any?.asString(): String? = when (this) {
            null -> null
            is String -> this
            is ByteArray -> String(this, Charsets.UTF_8)
            else -> toString()
        }

        /**
         * Numbers are truncated with toLong; non-numeric strings and other types give null, which
         * callers turn into 0 or skip.
         */
        private fun Any?.asLong(): Long? = when (this) {
            is Number -> toLong()
            is String -> toLongOrNull()
            else -> null
        }

        /** Undoes [spaceOutCjk]: drops the spaces around each CJK character. */
        fun removeCjkSpaces(text: String): String {
            // Text without CJK is returned unchanged.
            if (text.codePoints().noneMatch { isCjk(it) }) return text
            val codePoints = text.codePoints().toArray()
            val builder = StringBuilder(text.length)
            var i = 0
            // Only a space, one CJK code point and a space collapse to the character; e.g. " 東  京
            // " yields "東" at index 0, then "京" at index 3, giving "東京". All other spaces are
            // kept.
            while (i < codePoints.size) {
                if (codePoints[i] == ' '.code && i + 2 < codePoints.size && isCjk(codePoints[i + 1]) &&
                    codePoints[i + 2] == ' '.code
                ) {
                    builder.appendCodePoint(codePoints[i + 1])
                    i += 3
                    continue
                }
                builder.appendCodePoint(codePoints[i])
                i++
            }
            return builder.toString()
        }

        /** Searches passages in memory without the database. */
        fun searchPassages(passages: List<TextPassage>, query: String, limit: Int = 500): List<TextMatch> {
            // Unlike search, every term must occur in a passage, and every occurrence is reported,
            // not only the first.
            val terms = tokenize(query)
            val first = terms.firstOrNull() ?: return emptyList()
            val seen = HashSet<String>()
            val results = ArrayList<TextMatch>()
            val phrase = terms.joinToString(" ")
            for (passage in passages) {
                // Works on shown text with break marks applied; ranges are mapped back so offset
                // and matched refer to passage.text.
                val view = MarkedText.withMarks(passage.text, passage.breaks)
                val index = FoldedTextIndex(view.shown)
                if (!terms.all { index.find(it) != null }) continue
                // With two or more terms, the whole phrase is searched when it occurs in the
                // passage; otherwise each occurrence of the first term is a hit.
                val usePhrase = terms.size > 1 && index.find(phrase) != null
                var from = 0
                while (from < view.shown.length) {
                    val hit = index.find(if (usePhrase) phrase else first, from) ?: break
                    // A zero-length hit would never advance from, so the loop stops.
                    if (hit.length <= 0) break
                    val range = extendToPhrase(hit, terms, index)
                    // Resumes after the extended range, so hits never overlap.
                    from = range.end
                    val source = view.mapRange(range)
                    val match = TextMatch(
                        chapter = passage.chapter,
                        path = passage.path,
                        heading = passage.heading,
                        offset = passage.offset + source.start,
                        matched = passage.text.substring(source.start, source.end),
                    )
                    if (seen.add(match.buildLocator())) {
                        val (snippet, highlights) = buildSnippet(view.shown, range, terms)
                        results += match.copy(snippet = snippet, highlights = highlights)
                        // Returns as soon as limit distinct locators are collected, skipping later
                        // passages.
                        if (results.size >= limit) return results
                    }
                }
            }
            return results
        }

        /**
         * Splits a query into terms. Quoted text stays one term; terms without a letter or number
         * are dropped.
         */
        fun tokenize(query: String): List<String> {
            // Example: `wet "old house" fox` gives wet, old house and fox; an unclosed quote keeps
            // the rest as one term, and a term such as "—" with no letter or number is dropped.
            val tokens = ArrayList<String>()
            var current = StringBuilder()
            var quoted = false
            // Each of the three quote characters toggles quoted mode, so straight and curly quotes
            // pair with one another freely.
            for (ch in query) {
                if (ch != '"' && ch != '\u201c' && ch != '\u201d') {
                    if (ch.isWhitespace() && !quoted) {
                        if (current.isNotEmpty()) tokens.add(current.toString())
                        current = StringBuilder()
                    } else {
                        current.append(ch)
                    }
                } else {
                    // Closing a quote keeps the collected text as one term, spaces included.
                    if (quoted && current.isNotEmpty()) tokens.add(current.toString())
                    // Opening a quote flushes any unquoted text before it, split at whitespace.
                    if (!quoted && current.isNotBlank()) tokens.addAll(splitWhitespace(current.toString()))
                    current = StringBuilder()
                    quoted = !quoted
                }
            }
            // Text left at the end stays one term if a quote was never closed.
            if (current.isNotBlank()) {
                tokens.addAll(if (quoted) listOf(current.toString()) else splitWhitespace(current.toString()))
            }
            // Trimming removes spaces, tabs and Unicode space separators, but not line breaks.
            return tokens
                .map { token ->
                    token.trim { it == ' ' || it == '\t' || Character.getType(it) == Character.SPACE_SEPARATOR.toInt() }
                }
                .filter { token -> token.codePoints().anyMatch { isLetter(it) || isNumber(it) } }
        }

        private fun isLetter(codePoint: Int): Boolean = Character.isAlphabetic(codePoint)

        /**
         * Decimal digits, letter numbers such as Roman numerals and other numbers such as
         * superscripts all count as numbers.
         */
        private fun isNumber(codePoint: Int): Boolean = when (Character.getType(codePoint)) {
            Character.DECIMAL_DIGIT_NUMBER.toInt(),
            Character.LETTER_NUMBER.toInt(),
            Character.OTHER_NUMBER.toInt() -> true
            else -> false
        }

        /** Range of the earliest term in [text], widened to the whole phrase when it follows there. */
        fun findRange(terms: List<String>, text: String): TextRange? {
            // Same anchoring as search: the earliest hit of any term, widened to the joined phrase
            // when it matches at that start.
            val index = FoldedTextIndex(text)
            return terms.mapNotNull { index.find(it) }.minByOrNull { it.start }
                ?.let { extendToPhrase(it, terms, index) }
        }

        private fun extendToPhrase(range: TextRange, terms: List<String>, index: FoldedTextIndex): TextRange {
            // A single term has no phrase to extend to.
            if (terms.size <= 1) return range
            // matchAt is tried only at the hit's start; if the phrase does not begin there, the
            // original hit is kept.
            return index.matchAt(terms.joinToString(" "), range.start) ?: range
        }

        /** Cuts a snippet around [range] and returns it with the positions of every term in it. */
        fun buildSnippet(text: String, range: TextRange?, terms: List<String>): Pair<String, List<TextRange>> {
            // The window starts 70 characters before the hit and ends 130 after it, or 200 after
            // the start when that is further. E.g. a 10-character hit at 500 gives 430..640, one
            // at 20 gives 0..200, and both are capped at the text length; a null range gives
            // 0..200.
            val at = range?.start ?: 0
            var start = maxOf(0, at - 70)
            var end = minOf(text.length, maxOf(at + (range?.length ?: 0) + 130, start + 200))
            // Never cut a surrogate pair in half.
            if (start > 0 && start < text.length && Character.isLowSurrogate(text[start])) start--
            if (end < text.length && end > 0 && Character.isLowSurrogate(text[end])) end++
            var snippet = SENTENCE_GAP.replace(WHITESPACE.replace(text.substring(start, end), " "), "\$1 ").trim(' ')
            // An ellipsis marks each side that was cut.
            if (start > 0) snippet = "\u2026$snippet"
            if (end < text.length) snippet = "$snippet\u2026"
            val index = FoldedTextIndex(snippet)
            val highlights = ArrayList<TextRange>()
            // Every occurrence of every term is highlighted; ranges of different terms may overlap
            // and are only sorted by start, not merged.
            for (term in terms) {
                var from = 0
                while (from < snippet.length) {
                    val hit = index.find(term, from) ?: break
                    if (hit.length <= 0) break
                    highlights.add(hit)
                    from = hit.end
                }
            }
            return snippet to highlights.sortedBy { it.start }
        }

        /** Inserts break markers at [breaks] unless the text already contains one. */
        fun joinOffsets(text: String, breaks: List<Int>): String =
            if (breaks.isNotEmpty() && !text.contains(BREAK_MARKER)) {
                // An existing marker means breaks were already inserted, so they are not added
                // twice.
                TextChunker.insertBreaks(text, breaks, 0, BREAK_MARKER.toString())
            } else {
                text
            }

        /**
         * Each marker becomes one space, so length and offsets stay the same.
         */
        fun stripMarkers(text: String): String = text.replace(BREAK_MARKER, ' ')

        /** Puts a space on both sides of each CJK character so the tokenizer treats it as a word. */
        fun spaceOutCjk(text: String): String {
            // E.g. "東京 tower" becomes " 東  京  tower", and removeCjkSpaces turns that back into "東京
            // tower".
            if (text.codePoints().noneMatch { isCjk(it) }) return text
            val builder = StringBuilder()
            text.codePoints().forEach { codePoint ->
                if (isCjk(codePoint)) {
                    builder.append(' ').appendCodePoint(codePoint).append(' ')
                } else {
                    builder.appendCodePoint(codePoint)
                }
            }
            return builder.toString()
        }

        /** Scripts written without spaces between words: CJK, Thai, Lao, Myanmar and Khmer. */
        fun isCjk(codePoint: Int): Boolean =
            codePoint in 0x2E80 until 0x2FE0 || codePoint in 0x3040 until 0x3100 ||
                codePoint in 0x31F0 until 0x3200 || codePoint in 0x3400 until 0x4DC0 ||
                codePoint in 0x4E00 until 0xA000 || codePoint in 0xF900 until 0xFB00 ||
                codePoint in 0x20000 until 0x2FA20 || codePoint in 0x0E00 until 0x0F00 ||
                codePoint in 0x1000 until 0x10A0 || codePoint in 0x1780 until 0x1800

        /**
         * Splits a chapter's text into overlapping passages of about [size] characters, preferring
         * to end at a line break, else at a space.
         */
        fun splitPassages(
            text: String,
            chapter: Int,
            path: String?,
            heading: String?,
            size: Int = 900,
            overlap: Int = 60,
            breaks: List<Int> = emptyList(),
        ): List<TextPassage> {
            // Empty text gives no passages.
            if (text.isEmpty()) return emptyList()
            val passages = ArrayList<TextPassage>()
            val sortedBreaks = breaks.distinct().sorted()
            var breakIndex = 0
            var start = 0
            // Consecutive passages share up to overlap characters: the stored text extends past
            // end, while the next passage starts at end.
            while (start < text.length) {
                var end = minOf(text.length, start + size)
                if (end < text.length) {
                    // A cut point is sought only in the second half of the window, the latest line
                    // break first, then the latest tab or space separator; if neither exists, the
                    // cut stays at start + size. E.g. size 900 from 0 with a newline at 850 ends
                    // at 851.
                    val floor = start + size / 2
                    val lineEnd = (end - 1 downTo floor).firstOrNull { isLineBreak(text[it]) }
                    val spaceEnd = (end - 1 downTo floor).firstOrNull { isSpace(text[it]) }
                    if (lineEnd != null) {
                        end = lineEnd + 1
                    } else if (spaceEnd != null) {
                        end = spaceEnd + 1
                    }
                    // A cut that would split a surrogate pair moves past the low surrogate.
                    if (end < text.length && Character.isLowSurrogate(text[end])) end++
                }
                // Continuing the example, length is 851 + 60 - 0 = 911, so the passage holds
                // 0..911 and the next starts at 851; the last passage gets no overlap.
                var length = minOf(text.length, end + (if (end < text.length) overlap else 0)) - start
                if (start + length < text.length && Character.isLowSurrogate(text[start + length])) length++
                val chunk = text.substring(start, start + length)
                // Whitespace-only chunks produce no passage, but start still advances.
                if (chunk.any { !it.isWhitespace() }) {
                    // breakIndex only moves forward, since start grows. Breaks at or before start
                    // are excluded; breaks inside the chunk, overlap included, are kept.
                    while (breakIndex < sortedBreaks.size && sortedBreaks[breakIndex] <= start) breakIndex++
                    var last = breakIndex
                    while (last < sortedBreaks.size && sortedBreaks[last] < start + length) last++
                    // Break offsets relative to the passage start.
                    val chunkBreaks = sortedBreaks.subList(breakIndex, last).map { it - start }
                    passages.add(TextPassage(chapter, path, heading, start, chunk, chunkBreaks))
                }
                start = end
            }
            return passages
        }

        private fun isLineBreak(ch: Char): Boolean =
            ch == '\n' || ch == '\r' || ch == '\u000b' || ch == '\u000c' || ch == '\u0085' || ch == '\u2028' ||
                ch == '\u2029'

        /**
         * Only tabs and Unicode space separators count; line breaks are handled by isLineBreak.
         */
        private fun isSpace(ch: Char): Boolean =
            ch == '\t' || Character.getType(ch) == Character.SPACE_SEPARATOR.toInt()

        /** Passages of every spine document; headings fall back to the table of contents. */
        fun bookPassages(book: Book): List<TextPassage> {
            // Titles of TOC entries without a fragment, keyed by normalized, lowercased path; the
            // first title for a path wins.
            val tocTitles = HashMap<String, String?>()
            for (entry in book.toc) {
                if (entry.fragment == null) {
                    tocTitles.putIfAbsent(EpubPaths.normalizePath(entry.path).lowercase(Locale.ROOT), entry.title)
                }
            }
            val passages = ArrayList<TextPassage>()
            // chapter is the spine position, so a skipped missing resource leaves a gap in the
            // numbering.
            for ((chapter, item) in book.spine.withIndex()) {
                val resource = book.getResource(item.path) ?: continue
                val html = resource.decodeText()
                val text = HtmlTextExtractor.toPlainText(html)
                val extracted = HtmlTextExtractor.parseMarked(html)
                // Break offsets are used only when the marked extraction produced exactly the same
                // text; otherwise they would point into different text.
                val breaks = if (extracted.text == text) extracted.breaks else emptyList()
                // The spine item's own title takes precedence over the TOC title.
                val heading = item.title ?: tocTitles[EpubPaths.normalizePath(item.path).lowercase(Locale.ROOT)]

                passages.addAll(splitPassages(text, chapter, item.path, heading, breaks = breaks))
            }
            return passages
        }

        /**
         * Index of the occurrence of [needle] closest to [near], trying case-insensitively when there
         * is no exact one; otherwise [near] clamped into the text.
         */
        fun nearestOccurrence(text: String, needle: String, near: Int): Int {
            // An empty needle returns near unchanged, even when it lies outside the text.
            if (needle.isEmpty()) return near
            var found = nearestIndex(near, text, needle)
            // The case-insensitive retry lowercases both sides with the root locale.
            if (found < 0) {
                found = nearestIndex(near, text.lowercase(Locale.ROOT), needle.lowercase(Locale.ROOT))
            }
            // The fallback clamps near to 0..length-1, e.g. near 50 in 20 characters gives 19;
            // empty text gives 0.
            return if (found < 0) maxOf(0, minOf(near, text.length - 1)) else found
        }

        /**
         * Splits on Char.isWhitespace and drops empty pieces.
         */
        private fun splitWhitespace(text: String): List<String> {
            val words = ArrayList<String>()
            val builder = StringBuilder()
            for (ch in text) {
                if (ch.isWhitespace()) {
                    if (builder.isNotEmpty()) words.add(builder.toString())
                    builder.setLength(0)
                } else {
                    builder.append(ch)
                }
            }
            if (builder.isNotEmpty()) words.add(builder.toString())
            return words
        }

        private fun nearestIndex(near: Int, text: String, needle: String): Int {
            // Returns -1 when the needle never occurs.
            var best = -1
            var at = text.indexOf(needle)
            // Scans every occurrence, overlapping ones too, since the search resumes at at + 1; at
            // equal distance the earlier index is kept.
            while (at >= 0) {
                if (best < 0 || Math.abs(at - near) < Math.abs(best - near)) best = at
                at = text.indexOf(needle, at + 1)
            }
            return best
        }
    }
}
