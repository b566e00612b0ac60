package com.garrelia.stubs

import com.garrelia.core.client.BookShelf
import com.garrelia.core.client.CalibreTransport
import com.garrelia.core.client.CalibreClientException
import com.garrelia.core.client.ConnectionSecurity
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.test.fail

/**
 * The program's CalibreTransport against the Calibre-Web stand-in (stubs/calibreweb), started with
 * python3 on a free loopback port over a calibre library made here with calibredb (Debian's
 * `calibre` package) from two small books.
 */
class CalibreWebTest {

    /**
     * Shared by every test in the class; the lateinit fields are set in start and checked in stop,
     * because start can fail partway.
     */
    companion object {
        private const val PASSWORD = "pass word"
        private lateinit var dir: File
        private lateinit var stub: Process
        private lateinit var base: String

        /**
         * Runs calibredb on dir/Library and appends its output and errors to calibredb.log. The
         * test fails, showing that log, when the tool exits non-zero or is still running after 120
         * seconds.
         */
        private fun calibredb(vararg args: String) {
            val log = File(dir, "calibredb.log")
            val process = ProcessBuilder("calibredb", *args, "--library-path", File(dir, "Library").path)
                .directory(dir).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log))
                .also {
                    // calibre keeps its settings here rather than in the user's own folders.
                    it.environment()["CALIBRE_CONFIG_DIRECTORY"] = File(dir, "config").path
                    // Qt's offscreen platform lets calibre's Qt code run where no display is
                    // available.
                    it.environment()["QT_QPA_PLATFORM"] = "offscreen"
                }
                .start()
            // waitFor returns false on timeout, and the short-circuit means exitValue, which
            // throws while the process runs, is only read once it has ended.
            if (!process.waitFor(120, TimeUnit.SECONDS) || process.exitValue() != 0) {
                // Kills a calibredb that hung, so it does not outlive the failed test.
                process.destroyForcibly()
                fail("calibredb ${args.joinToString(" ")} failed (it needs Debian's calibre package):\n" + log.readText())
            }
        }

        @JvmStatic
        @BeforeAll
        fun start() {
            dir = Files.createTempDirectory("cwstub").toFile()
            File(dir, "lighthouse.txt").writeText("The lighthouse keeper counted the waves.\n")
            File(dir, "zeppelin.txt").writeText("A quiet zeppelin drifted over the harbour.\n")
            // The text file names resolve inside dir because calibredb is started there. Later
            // tests expect "lighthouse" and "zeppelin" to each match exactly one book.
            calibredb("add", "--title", "Lighthouse Days", "--authors", "Ann Keeper", "lighthouse.txt")
            calibredb("add", "--title", "Zeppelin Evening", "--authors", "Bo Flyer", "zeppelin.txt")

            val lines = LinkedBlockingQueue<String>()
            // Port 0 lets the OS choose a free port. ann is the admin with PASSWORD; guest has
            // only the download right, which the restricted-account test depends on. Error output
            // is discarded.
            stub = ProcessBuilder(
                "python3", File("stubs/calibreweb/server.py").absolutePath, "--library", File(dir, "Library").path,
                "--port", "0", "--user", "ann:$PASSWORD:admin", "--user", "guest:guest:download",
            ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            Thread { stub.inputStream.bufferedReader().forEachLine { lines.put(it) } }.apply { isDaemon = true }.start()
            // The stand-in names its address on its first line.
            base = Regex("listening on (http://\\S+)").find(lines.poll(20, TimeUnit.SECONDS).orEmpty())
                ?.groupValues?.get(1) ?: run { stub.destroy(); fail("the stand-in did not start") }
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            // Only what start got as far as creating is cleaned up.
            if (::stub.isInitialized) {
                stub.destroy()
                stub.waitFor(10, TimeUnit.SECONDS)
            }
            if (::dir.isInitialized) dir.deleteRecursively()
        }

        /**
         * Builds a new transport for each caller and logs in before returning it. A refused
         * password surfaces as the exception thrown by login.
         */
        private suspend fun signedIn(user: String = "ann", password: String = PASSWORD): CalibreTransport =
            CalibreTransport(base, ConnectionSecurity.automatic).also { it.login(CalibreTransport.Credentials(user, password)) }
    }

    @Test
    fun `signs in, searches, shelves a book, marks it read, uploads a book and deletes a format`() = runBlocking<Unit> {
        val client = signedIn()
        // The top-level browse entries are compared by title and in order.
        assertEquals(listOf("Recently added Books", "Read Books", "Shelves"), client.browseEntries.map { it.title })

        val entry = client.searchFeed("lighthouse").entries.single()
        val book = entry.toBookRecord(client.opdsRoot + "/search")
        assertEquals("Lighthouse Days", book.title)
        // assertNotNull returns its argument as non-null, so bookId can be passed on directly.
        val bookId = assertNotNull(book.calibreId)

        val shelf = client.createShelf("Sea stories")
        client.setOnShelf(bookId, shelf, true)
        // The shelf's third value reads false here and true in the details returned after setRead.
        assertEquals(listOf(BookShelf(shelf, "Sea stories", false)), client.fetchShelves())
        // The shelf feed is compared by OPDS entry id, not by calibre id.
        assertEquals(setOf(entry.id), client.collectBookIds(client.opdsRoot + "/shelf/$shelf"))

        val details = client.setRead(true, bookId)
        assertEquals(true, details.isRead)
        assertEquals(listOf(BookShelf(shelf, "Sea stories", true)), details.shelves)
        assertEquals(setOf(entry.id), client.collectBookIds(client.opdsRoot + "/readbooks"))
        // Asking again for the state it already has sends no toggle.
        assertEquals(true, client.setRead(true, bookId).isRead)

        // The smallest byte run with a PDF header and end marker.
        val pdf = "%PDF-1.4\n%%EOF\n".toByteArray()
        // No title is given, so the search below finds the book by the words of its file name.
        val newId = assertNotNull(client.uploadBook("Night Ferry.txt", "The ferry left at midnight.\n".toByteArray()))
        client.uploadFormat(newId, "Night Ferry.pdf", pdf)
        // Deleting the text format leaves PDF as the only format, which the next assertions check.
        client.deleteFormat(newId, "txt")
        val uploaded = client.searchFeed("Night Ferry").entries.single().toBookRecord(client.opdsRoot)
        assertEquals(newId, uploaded.calibreId)
        assertEquals(listOf("PDF"), uploaded.files.map { it.formatName })
        // The served file must match the uploaded bytes exactly.
        assertContentEquals(pdf, client.fetchBytes(uploaded.files.single().url))
    }

    @Test
    fun `a wrong password is refused`() = runBlocking<Unit> {
        assertFailsWith<CalibreClientException.BadCredentials> { signedIn(password = "wrong") }
    }

    @Test
    fun `the server's refusals come back as its own messages`() = runBlocking<Unit> {
        val client = signedIn()
        // The message is the server's own wording, passed through unchanged.
        val refused = assertFailsWith<CalibreClientException.ServerError> { client.uploadBook("tool.exe", byteArrayOf(1)) }
        assertEquals("File extension 'exe' is not allowed to be uploaded to this server", refused.message)

        val shelf = client.createShelf("Twice")
        val taken = assertFailsWith<CalibreClientException.ServerError> { client.createShelf("Twice") }
        assertEquals("A shelf with the name 'Twice' already exists.", taken.message)
        // Removing the shelf keeps the shared library free of it for later tests.
        client.deleteShelf(shelf)

        val zeppelin = assertNotNull(client.searchFeed("zeppelin").entries.single().toBookRecord(client.opdsRoot).calibreId)
        // Zeppelin was added only as a text file, so no EPUB exists; the server's message gives
        // the format in capitals.
        val missing = assertFailsWith<CalibreClientException.ServerError> { client.deleteFormat(zeppelin, "epub") }
        assertEquals("Book format EPUB not found", missing.message)
    }

    @Test
    fun `an account without those rights is restricted`() = runBlocking<Unit> {
        val guest = signedIn("guest", "guest")
        // guest has only the download right, so uploading is not offered and the user list is
        // refused.
        assertFalse(guest.canUpload())
        assertFailsWith<CalibreClientException.AccountRestricted> { guest.fetchUsers() }
        // ann, the admin, sees both accounts.
        assertTrue(signedIn().fetchUsers().map { it.name }.containsAll(listOf("ann", "guest")))
    }

    @Test
    fun `saving the edit form keeps what the server took and reports its warnings`() = runBlocking<Unit> {
        val client = signedIn()
        // The search still matches after this test renames the book, since the new title also
        // contains "zeppelin".
        val id = assertNotNull(client.searchFeed("zeppelin").entries.single().toBookRecord(client.opdsRoot).calibreId)
        val page = client.fetchEditPage(id)
        assertEquals("Zeppelin Evening", page.title)
        assertEquals("Bo Flyer", page.authors)

        page.title = "Zeppelin Night"
        page.tags = "air, evening"
        // One valid and one invalid language, so the save keeps eng and warns about the other.
        page.languages = "eng, Zeppelinese"
        // saveBook returns the server's warnings together with the edit page as the server holds
        // it after saving.
        val edit = client.saveBook(page, id)
        assertEquals("'Zeppelinese' is not a valid language", edit.warnings)
        assertEquals("Zeppelin Night", edit.editPage.title)
        assertEquals("air, evening", edit.editPage.tags)
        val entry = client.searchFeed("zeppelin night").entries.single()
        assertEquals(listOf("eng"), entry.languages)
        // The comma-separated tags come back as separate categories.
        assertEquals(listOf("air", "evening"), entry.categories)
    }
}
