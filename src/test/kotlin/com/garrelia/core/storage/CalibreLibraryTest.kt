/*
 * Reads real book folders through CalibreLibrary.loadLibrary. The first test builds a Calibre
 * library with the calibredb tool and reads it back through a JDBC-backed SqlDatabase. The second
 * builds a plain folder in which books are grouped by file name, with covers and OPF details
 * beside them. Each test instance gets its own temporary directory, which cleanUp deletes after
 * the test.
 */
package com.garrelia.core.storage

import java.io.File
import java.nio.file.Files
import java.sql.DriverManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail

class CalibreLibraryTest {
    /**
     * Holds the calibredb log, its config, the library and the work folder, so everything a test
     * writes is removed together.
     */
    private val dir: File = Files.createTempDirectory("servers-storage").toFile()

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    /** metadata.db read over JDBC, values widened as the app's SQLite connection does. */
    private class SqliteRows(file: File) : SqlDatabase {
        /**
         * Each SqliteRows holds one open connection until close is called.
         */
        private val connection = DriverManager.getConnection("jdbc:sqlite:${file.path}")

        override fun query(sql: String): List<List<Any?>> =
            connection.createStatement().use { statement ->
                statement.executeQuery(sql).use { rows ->
                    val columns = rows.metaData.columnCount
                    // One list per row, with JDBC's 1-based column indexes. Int becomes Long and
                    // Float becomes Double, while any other type, such as a blob, becomes null.
                    buildList {
                        while (rows.next()) {
                            add((1..columns).map { i ->
                                when (val value = rows.getObject(i)) {
                                    is Int -> value.toLong()
                                    is Float -> value.toDouble()
                                    is Long, is Double, is String -> value
                                    else -> null
                                }
                            })
                        }
                    }
                }
            }

        override fun close() = connection.close()
    }

    private fun calibredb(vararg args: String) {
        // The PATH search only checks that the file is executable. A missing tool fails the test
        // instead of skipping it.
        val onPath = (System.getenv("PATH") ?: "").split(File.pathSeparator).any { File(it, "calibredb").canExecute() }
        if (!onPath) fail("calibredb is not installed; this test needs Debian's calibre package (apt-get install calibre).")
        val log = File(dir, "calibredb.log")
        // Output and errors are merged and appended to the log, so the failure message below can
        // show what calibredb printed.
        val builder = ProcessBuilder("calibredb", *args).directory(dir).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
        // Points calibredb at a config folder inside the temporary directory, so cleanUp removes
        // it.
        builder.environment()["CALIBRE_CONFIG_DIRECTORY"] = File(dir, "config").path
        // Qt's offscreen platform lets calibredb run without a display.
        builder.environment()["QT_QPA_PLATFORM"] = "offscreen"
        val process = builder.start()
        // The timeout case returns false before exitValue is reached; exitValue would throw while
        // the process is still running, so the order of the two checks matters.
        if (!process.waitFor(120, TimeUnit.SECONDS) || process.exitValue() != 0) {
            process.destroyForcibly()
            fail("calibredb ${args.joinToString(" ")} failed:\n" + log.readText())
        }
    }

    @Test
    fun `a calibre library is read from its metadata db and not again while unchanged`() = runBlocking<Unit> {
        val library = File(dir, "Library")
        val text = "Waves, counted.\n".toByteArray()
        File(dir, "a.txt").writeBytes(text)
        // The "&" in the authors string makes two authors, and the ISBN is stored as an
        // identifier, as the assertions below expect.
        calibredb(
            "add", "--library-path", library.path, "--title", "Lighthouse Days", "--authors", "Ann Keeper & Bo Flyer",
            "--tags", "sea,lights", "--series", "Coast", "--series-index", "2", "--identifier", "isbn:9780306406157", "a.txt",
        )
        val drive = LibraryFolderStorage(library)
        val work = File(dir, "work").apply { mkdirs() }

        // A null stamp forces a read. The factory opens whichever file loadLibrary hands it, here
        // a working copy in work.
        val loaded = assertNotNull(CalibreLibrary.loadLibrary(drive, "storage:lib1", null, work) { SqliteRows(it) })
        val book = loaded.books.single()
        assertEquals("Lighthouse Days", book.title)
        assertEquals(listOf("Ann Keeper", "Bo Flyer"), book.authors)
        // The tags come back sorted, not in the order they were given.
        assertEquals(listOf("lights", "sea"), book.tags)
        assertEquals("Coast", book.series)
        assertEquals(2.0, book.seriesIndex)
        assertEquals(mapOf("isbn" to "9780306406157"), book.identifiers)
        // Book ids are prefixed with the library id passed in.
        assertTrue(book.isStorage && book.id.startsWith("storage:lib1:"))
        val file = book.files.single()
        assertEquals("TXT", file.formatName)
        assertEquals(text.size.toLong(), file.sizeBytes)
        // The file's address leads back to it on the drive.
        val (libraryId, path) = assertNotNull(StorageUri.parseUrl(file.url))
        assertEquals("storage:lib1", libraryId)
        assertContentEquals(text, drive.readContent(path))
        // The working copy of the database is gone again.
        assertEquals(0, work.listFiles()!!.size)

        // Passing back the stamp of the last load, with nothing changed, gives null instead of a
        // second read.
        assertNull(CalibreLibrary.loadLibrary(drive, "storage:lib1", loaded.stamp, work) { SqliteRows(it) })
    }

    @Test
    fun `a plain folder is read book by book, with covers and details beside the files`() = runBlocking<Unit> {
        val root = File(dir, "Books")
        // Creates parent folders as needed, and each file holds only the given text.
        fun put(path: String, content: String = "x") = File(root, path).apply { parentFile.mkdirs() }.writeText(content)
        put("Sea/Dune - Frank Herbert.pdf")
        put("Sea/Dune - Frank Herbert.EPUB")
        // The cover name differs from the book files only in case, yet it is matched (see the
        // coverURL check below).
        put("Sea/dune - frank herbert.jpg")
        put(
            "Sea/Dune - Frank Herbert.opf",
            """<?xml version="1.0"?><package xmlns="http://www.idpf.org/2007/opf" version="2.0">
              <metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>Dune</dc:title>
              <dc:creator>Frank Herbert</dc:creator><dc:publisher>Chilton</dc:publisher></metadata></package>""",
        )
        put("Sea/Ocean Notes.txt")
        // A hidden partial download yields no book: only three titles are expected.
        put("Sea/.Ocean Notes.txt.part")
        put("Solo/story.epub")
        put("Solo/cover.png")
        // A file with a .bak extension yields no book.
        put("Solo/notes.doc.bak")

        // The factory fails the test if called, so a plain folder must be read without opening any
        // database.
        val books = assertNotNull(CalibreLibrary.loadLibrary(LibraryFolderStorage(root), "storage:lib2", null, dir) { fail("no database here") })
            .books.associateBy { it.title }
        // Titles come from the part of a file name before " - ", or from the whole base name.
        assertEquals(setOf("Dune", "Ocean Notes", "story"), books.keys)

        val dune = books.getValue("Dune")
        assertEquals(listOf("Frank Herbert"), dune.authors)
        assertEquals("Chilton", dune.publisher)
        // The PDF and EPUB files of one name join a single book, with format names in upper case,
        // EPUB first.
        assertEquals(listOf("EPUB", "PDF"), dune.files.map { it.formatName })
        assertEquals(StorageUri.buildUrl("storage:lib2", "Sea/dune - frank herbert.jpg"), dune.coverURL)
        // With two books in the folder, no folder-wide cover applies; alone, a book takes cover.png.
        assertNull(books.getValue("Ocean Notes").coverURL)
        assertEquals(StorageUri.buildUrl("storage:lib2", "Solo/cover.png"), books.getValue("story").coverURL)
    }
}
