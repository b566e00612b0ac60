/*
 * Tests BookExporter.exportBooks against FolderStore, a BookStore that serves book files from a
 * temporary folder and opens SQLite databases over JDBC through JdbcSession. Each test builds
 * BookRecords whose files are real text files written by bookFile, exports them in one
 * ExportFormat, and checks the batch's files, folder and failures. The calibre library tests also
 * open the written metadata.db and compare rows fetched with the companion's select helper, which
 * widens Int to Long. FolderStore gives real behaviour only to cover loading, file lookup and
 * copying, database opening and error text. Its remaining members return empty values, do nothing
 * or throw UnsupportedOperationException.
 */
package com.garrelia.core.export

import com.garrelia.core.client.ServerConfig
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import java.io.File
import java.nio.file.Files
import java.sql.Connection
import java.sql.DriverManager
import java.util.zip.ZipFile
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class BookExporterTest {

    /** A device library whose books lie in [dir]; metadata.db files are opened over sqlite-jdbc. */
    private class FolderStore(private val dir: File, private val covers: Map<String, ByteArray> = emptyMap()) : BookStore {
        /**
         * The work folder is created inside the test folder when the store is built, so deleting
         * that folder removes it too.
         */
        override val tempDir: File = File(dir, "work").apply { mkdirs() }
        /**
         * Covers are keyed by record id. An id without an entry returns null, meaning the book has
         * no cover.
         */
        override suspend fun loadCover(record: BookRecord): ByteArray? = covers[record.id]
        /**
         * The file's url is a file URI made by bookFile. A URI to a file that does not exist still
         * gives a File, and the failure only appears when saveFileTo copies it.
         */
        override fun exportFile(record: BookRecord, file: BookFile): File? = File(java.net.URI(file.url))
        override fun findBook(name: String): BookRecord? = null
        override fun openDatabase(file: File): SqlSession = JdbcSession(file)
        /**
         * Falls back to toString when the message is null, so a failure line always carries some
         * text.
         */
        override fun describeError(error: Throwable): String = error.message ?: error.toString()
        override suspend fun saveFileTo(record: BookRecord, file: BookFile, target: File) {
            // Kotlin's copyTo throws for a missing source, which is how a vanished book file turns
            // into an export failure. overwrite = true lets a repeated save replace the earlier
            // copy.
            exportFile(record, file)!!.copyTo(target, overwrite = true)
        }

        override fun listBooks(): List<BookRecord> = emptyList()
        override suspend fun refreshAll() {}
        override fun hasCover(record: BookRecord): Boolean = false
        override fun connectionTitle(account: String): String? = null
        override fun isConnected(account: String): Boolean = false
        override fun createShelf(name: String): String? = null
        override suspend fun planExport(
            record: BookRecord, names: List<String>, details: Boolean, notes: Boolean, theme: Boolean, fonts: Boolean,
            target: File,
        ): Pair<List<File>, List<String>> = throw UnsupportedOperationException()
        override suspend fun scanFolder(folder: String) {}
        override fun addBook(files: List<File>, meta: BookRecord, cover: ByteArray?): BookRecord = throw UnsupportedOperationException()
        override fun setCover(record: BookRecord, cover: ByteArray): BookRecord = throw UnsupportedOperationException()
        override suspend fun editBook(record: BookRecord, newTitle: String, newAuthors: String): BookRecord = throw UnsupportedOperationException()
        override fun fetchRemote(account: String): ServerConfig? = null
        override fun renameBook(record: BookRecord, title: String) {}
        override fun attachFile(record: BookRecord, file: File): BookRecord = throw UnsupportedOperationException()
        override fun moveFile(file: BookFile, from: BookRecord, to: BookRecord): BookFile? = null
        override fun updateBook(record: BookRecord) {}
        override fun removeBook(record: BookRecord) {}
        override fun mergeBooks(into: BookRecord, from: BookRecord, files: List<BookFile>) {}
        override suspend fun deleteFile(record: BookRecord, file: BookFile) {}
        override fun listShelves(): List<Pair<String, String>> = emptyList()
        override fun listAccounts(): List<Pair<String, String>> = emptyList()
    }

    /** The SQL session the desktop gives the exporter, over one JDBC connection. */
    private class JdbcSession(file: File) : SqlSession {
        /**
         * One connection serves the whole session, opened in the constructor and closed by close.
         * SQLite creates the database file if it does not exist yet.
         */
        private val connection: Connection = DriverManager.getConnection("jdbc:sqlite:${file.path}")
        private var lastRowId = 0L

        override fun exec(sql: String) {
            // The statement is closed by use once the update has run.
            connection.createStatement().use { it.executeUpdate(sql) }
        }

        override fun execWithParams(sql: String, params: List<Any?>) {
            connection.prepareStatement(sql).use { ps ->
                params.forEachIndexed { i, v -> ps.setObject(i + 1, v) }
                ps.executeUpdate()
            }
            // Reads the row id right after each parameterised statement on the same connection, so
            // lastInsertRowId reports the latest insert of this session. SQLite leaves that value
            // unchanged after statements that insert nothing.
            lastRowId = connection.createStatement().use { s -> s.executeQuery("SELECT last_insert_rowid()").use { it.getLong(1) } }
        }

        override fun query(sql: String, args: List<Any?>): List<List<Any?>> = select(connection, sql, args)

        override fun lastInsertRowId(): Long = lastRowId

        override fun close() = connection.close()
    }

    private val dir: File = Files.createTempDirectory("export").toFile()

    @AfterTest
    fun removeDir() {
        dir.deleteRecursively()
    }

    /**
     * The format name is the upper-cased extension ("dune.epub" gives "EPUB"), and the size is the
     * written length, so "epub bytes" gives 10.
     */
    private fun bookFile(name: String, text: String): BookFile {
        val file = File(dir, name).apply { writeText(text) }
        return BookFile(formatName = file.extension.uppercase(), url = file.toURI().toString(), sizeBytes = file.length())
    }

    /**
     * Fills series, tags, rating, publisher and identifiers, so the metadata tables have something
     * to link.
     */
    private fun dune() = BookRecord(
        id = "local-1", title = "Dune", authors = listOf("Frank Herbert"), series = "Dune", seriesIndex = 1.0,
        tags = listOf("SF", "Classic"), languages = listOf("en"), rating = 5, publisher = "Chilton",
        identifiers = mapOf("isbn" to "9780441013593"), libraryID = "local:",
        files = listOf(bookFile("dune.epub", "epub bytes"), bookFile("dune.pdf", "pdf bytes")),
    )

    /**
     * The accented title and author check that the library paths come out in ASCII while the
     * database keeps the original text.
     */
    private fun cienAnos() = BookRecord(
        id = "local-2", title = "Cien años de soledad", authors = listOf("Gabriel García Márquez"), libraryID = "local:",
        files = listOf(bookFile("cien.txt", "txt bytes")),
    )

    @Test
    fun `books export as a calibre library whose metadata db reads back`() = runBlocking {
        // Only the second book has a cover, which the has_cover column and cover.jpg are then
        // checked against.
        val store = FolderStore(dir, covers = mapOf("local-2" to byteArrayOf(1, 2, 3)))
        val batch = BookExporter(store).exportBooks(listOf(dune(), cienAnos()), ExportFormat.calibreLibrary, null)

        assertEquals(emptyList(), batch.failures)
        val library = batch.files.single()
        assertEquals("Calibre Library", library.name)
        DriverManager.getConnection("jdbc:sqlite:${File(library, "metadata.db").path}").use { db ->
            assertEquals(listOf(listOf<Any?>(1667329129L)), select(db, "PRAGMA application_id"))
            // author_sort puts the last name first with a comma. The path is the author folder,
            // the title, and the id in brackets, with accents stripped in the path only. has_cover
            // is 1 only for the book that has a cover, and a book without a series still gets
            // series_index 1.0.
            assertEquals(
                listOf(
                    listOf<Any?>("Dune", "Herbert, Frank", "Frank Herbert/Dune (1)", 0L, 1.0),
                    listOf<Any?>("Cien años de soledad", "Márquez, Gabriel García", "Gabriel Garcia Marquez/Cien anos de soledad (2)", 1L, 1.0),
                ),
                select(db, "SELECT title, author_sort, path, has_cover, series_index FROM books ORDER BY id"),
            )
            assertEquals(
                listOf(listOf<Any?>("Classic"), listOf<Any?>("SF")),
                select(db, "SELECT t.name FROM tags t JOIN books_tags_link l ON l.tag = t.id WHERE l.book = 1 ORDER BY t.name"),
            )
            // The record's rating 5 is stored as 10 in the ratings table.
            assertEquals(
                listOf(listOf<Any?>("Dune", 10L, "Chilton", "isbn", "9780441013593")),
                select(
                    db,
                    "SELECT s.name, r.rating, p.name, i.type, i.val FROM books b " +
                        "JOIN books_series_link sl ON sl.book = b.id JOIN series s ON s.id = sl.series " +
                        "JOIN books_ratings_link rl ON rl.book = b.id JOIN ratings r ON r.id = rl.rating " +
                        "JOIN books_publishers_link pl ON pl.book = b.id JOIN publishers p ON p.id = pl.publisher " +
                        "JOIN identifiers i ON i.book = b.id WHERE b.id = 1",
                ),
            )
            val formats = select(db, "SELECT b.path, d.name, d.format, d.uncompressed_size FROM data d JOIN books b ON b.id = d.book ORDER BY d.book, d.format")
            assertEquals(listOf("EPUB", "PDF", "TXT"), formats.map { it[2] })
            // Every data row must name a copied file, at the book path plus name and lower-cased
            // format, whose length equals the recorded size.
            for ((path, name, format, size) in formats) {
                val copied = File(library, "$path/$name.${(format as String).lowercase()}")
                assertEquals(size, copied.length(), copied.path)
            }
        }
        // cover.jpg must hold exactly the bytes the store supplied.
        assertTrue(File(library, "Gabriel Garcia Marquez/Cien anos de soledad (2)/cover.jpg").readBytes().contentEquals(byteArrayOf(1, 2, 3)))
        assertTrue(File(library, "Frank Herbert/Dune (1)/metadata.opf").readText().contains("<dc:title>Dune</dc:title>"))
        // Only the library is left in the export folder once the fetched copies are gone.
        assertEquals(listOf("library"), batch.folder.list()!!.toList())
    }

    @Test
    fun `books that cannot be exported are named in the failures and the rest export`() = runBlocking {
        // Points the file at missing.txt, which is never written, so only copying this book's TXT
        // fails.
        val gone = cienAnos().let { it.copy(files = it.files.map { f -> f.copy(url = File(dir, "missing.txt").toURI().toString()) }) }
        // A book with no files at all fails as a whole.
        val empty = BookRecord(id = "local-3", title = "Empty", libraryID = "local:")
        val batch = BookExporter(FolderStore(dir)).exportBooks(listOf(dune(), gone, empty), ExportFormat.calibreLibrary, null)

        assertEquals(2, batch.failures.size, batch.failures.toString())
        // A book-level failure starts with the title and a colon, and a file-level failure also
        // names the format in brackets. The expected order puts the failed book before the failed
        // file.
        assertTrue(batch.failures[0].startsWith("Empty: "), batch.failures[0])
        assertTrue(batch.failures[1].startsWith("Cien años de soledad (TXT): "), batch.failures[1])
        DriverManager.getConnection("jdbc:sqlite:${File(batch.files.single(), "metadata.db").path}").use { db ->
            // Every book gets its row; only formats whose copy succeeded get a data row.
            assertEquals(listOf(listOf<Any?>(3L)), select(db, "SELECT COUNT(*) FROM books"))
            // Only the two formats of book 1 were copied, so both data rows point to it.
            assertEquals(listOf(listOf<Any?>(1L), listOf<Any?>(1L)), select(db, "SELECT book FROM data ORDER BY format"))
        }
    }

    @Test
    fun `a zipped calibre library holds the library folder and leaves no folder behind`() = runBlocking {
        val batch = BookExporter(FolderStore(dir)).exportBooks(listOf(dune()), ExportFormat.calibreLibraryZip, null)

        val zip = batch.files.single()
        assertEquals("Calibre Library.zip", zip.name)
        // Entries are listed under the "Calibre Library/" prefix, so unzipping gives the library
        // folder itself.
        val entries = ZipFile(zip).use { z -> z.entries().toList().map { it.name } }
        assertTrue("Calibre Library/metadata.db" in entries, entries.toString())
        // Book files inside the library are named "Title - Author" plus the extension.
        assertTrue("Calibre Library/Frank Herbert/Dune (1)/Dune - Frank Herbert.epub" in entries, entries.toString())
        assertFalse(File(batch.folder, "library/Calibre Library").exists())
    }

    @Test
    fun `files of one format get numbered names and a lone format keeps the plain one`() = runBlocking {
        // The MP3 files are listed part2 first, but the expected names give 01 to part1 (text
        // "a"), so the numbering does not follow the list order.
        val book = dune().copy(files = listOf(bookFile("part2.mp3", "b"), bookFile("part1.mp3", "a"), bookFile("dune.pdf", "p")))
        val batch = BookExporter(FolderStore(dir)).exportBooks(listOf(book), ExportFormat.files, null)

        assertEquals(emptyList(), batch.failures)
        assertEquals(
            listOf("Dune - Frank Herbert 01.mp3" to "a", "Dune - Frank Herbert 02.mp3" to "b", "Dune - Frank Herbert.pdf" to "p"),
            batch.files.map { it.name to it.readText() }.sortedBy { it.first },
        )
    }

    private companion object {
        /**
         * Binds args 1-based, reads every row, and turns Int values into Long, so expected rows
         * can always be written with Long whatever type the driver returns for a column.
         */
        fun select(db: Connection, sql: String, args: List<Any?> = emptyList()): List<List<Any?>> =
            db.prepareStatement(sql).use { ps ->
                args.forEachIndexed { i, v -> ps.setObject(i + 1, v) }
                ps.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) {
                            add((1..rs.metaData.columnCount).map { i ->
                                when (val v = rs.getObject(i)) {
                                    is Int -> v.toLong()
                                    else -> v
                                }
                            })
                        }
                    }
                }
            }
    }
}
