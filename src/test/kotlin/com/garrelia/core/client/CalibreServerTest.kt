/*
 * Runs end-to-end tests against a real calibre-server process, started once for the whole class on
 * a free loopback port. Before the server starts, calibredb builds a throwaway library and
 * calibre-server's user manager adds one user. The temporary directory, the server process and
 * baseUrl live in the companion object and are shared by every test. startServer must finish
 * before any test runs, and stopServer ends the process and deletes the directory. Each test signs
 * in through CalibreTransport and then drives CalibreClient, the OPDS feed, CatalogSync with a
 * SnapshotStore, or the annotation calls against the live server.
 */
package com.garrelia.core.client

import com.garrelia.core.opds.FeedResult
import com.garrelia.core.opds.OpdsBrowser
import com.garrelia.core.sync.BookStore
import com.garrelia.core.sync.CatalogSync
import com.garrelia.core.sync.CatalogSyncReport
import com.garrelia.core.sync.SnapshotStore
import com.garrelia.core.sync.SyncMode
import java.io.File
import java.io.IOException
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.test.fail

/**
 * The calibre content server (Debian's `calibre` package) on a loopback port, over a library made
 * with calibredb from two small books written here; it asks for a password, which it checks with
 * HTTP Digest.
 */
class CalibreServerTest {

    companion object {
        private const val USER = "reader"
        private const val PASSWORD = "pass word"
        /**
         * Both contents are kept as bytes so that downloads and ranges can be compared byte for
         * byte and their sizes checked.
         */
        private val LIGHTHOUSE = "The lighthouse keeper counted the waves.\n".toByteArray()
        private val ZEPPELIN = "A quiet zeppelin drifted over the harbour.\n".toByteArray()

        /**
         * These are set in startServer and read by the tests; they are lateinit so that stopServer
         * can tell how far startup got.
         */
        private lateinit var dir: File
        private lateinit var server: Process
        private lateinit var baseUrl: String

        /**
         * Runs a tool in dir and appends its combined output to a log named after the tool. The
         * test fails with that log if the tool runs past 120 seconds or exits with a non-zero
         * code.
         */
        private fun run(vararg command: String) {
            val log = File(dir, "${command[0]}.log")
            val process = ProcessBuilder(*command).directory(dir).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
                .also { environment(it) }
                .start()
            // A tool that hangs is killed so that the class does not hang with it.
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                fail("${command.joinToString(" ")} did not finish:\n" + log.readText())
            }
            if (process.exitValue() != 0) fail("${command.joinToString(" ")} failed:\n" + log.readText())
        }

        private fun environment(builder: ProcessBuilder) {
            // calibre keeps its settings here rather than in the user's own folders.
            builder.environment()["CALIBRE_CONFIG_DIRECTORY"] = File(dir, "config").path
            // offscreen lets calibre's Qt parts run without a display.
            builder.environment()["QT_QPA_PLATFORM"] = "offscreen"
        }

        /**
         * True when some PATH entry holds an executable of that name; an unset PATH counts as
         * empty.
         */
        private fun onPath(program: String): Boolean =
            (System.getenv("PATH") ?: "").split(File.pathSeparator).any { File(it, program).canExecute() }

        @JvmStatic
        @BeforeAll
        fun startServer() {
            // A missing tool fails the class at once with an install hint, instead of failing
            // later inside run.
            for (program in listOf("calibredb", "calibre-server")) {
                if (!onPath(program)) fail("$program is not installed; this test needs Debian's calibre package (apt-get install calibre).")
            }
            dir = Files.createTempDirectory("servers-calibre").toFile()
            val library = File(dir, "Library")
            File(dir, "lighthouse.txt").writeBytes(LIGHTHOUSE)
            File(dir, "zeppelin.txt").writeBytes(ZEPPELIN)
            // calibredb works on the library only while no calibre server runs.
            run("calibredb", "add", "--library-path", library.path, "--title", "Lighthouse Days", "--authors", "Ann Keeper", "lighthouse.txt")
            run("calibredb", "add", "--library-path", library.path, "--title", "Zeppelin Evening", "--authors", "Bo Flyer",
                "--identifier", "isbn:9780306406157", "zeppelin.txt")
            // The same user database is used both to add the user here and to check logins on the
            // running server.
            val users = File(dir, "users.sqlite").path
            run("calibre-server", "--userdb", users, "--manage-users", "--", "add", USER, PASSWORD)

            val loopback = InetAddress.getLoopbackAddress()
            // Port 0 lets the system pick a free port; the socket is closed at once so that
            // calibre-server can bind that port.
            val port = ServerSocket(0, 1, loopback).use { it.localPort }
            // An IPv6 literal must be wrapped in brackets inside a URL.
            val host = if (loopback is Inet6Address) "[${loopback.hostAddress}]" else loopback.hostAddress
            baseUrl = "http://$host:$port"
            server = ProcessBuilder(
                "calibre-server", "--listen-on", loopback.hostAddress, "--port", port.toString(),
                "--enable-auth", "--userdb", users, "--disable-use-bonjour", library.path,
            ).directory(dir).redirectErrorStream(true)
                .redirectOutput(File(dir, "server.log"))
                .also { environment(it) }
                .start()
            // Waits up to a minute for the port to accept connections, trying every 200 ms. It
            // gives up early, showing the server log, if the process has already exited.
            val deadline = System.currentTimeMillis() + 60_000
            while (true) {
                val up = try {
                    // Each attempt waits at most 500 ms; a refusal or a timeout throws IOException
                    // and counts as not up yet.
                    Socket().use { it.connect(InetSocketAddress(loopback, port), 500) }
                    true
                } catch (e: IOException) {
                    false
                }
                if (up) break
                if (!server.isAlive || System.currentTimeMillis() > deadline) {
                    server.destroyForcibly()
                    fail("calibre-server did not start:\n" + File(dir, "server.log").readText())
                }
                Thread.sleep(200)
            }
        }

        @JvmStatic
        @AfterAll
        fun stopServer() {
            // These guards let cleanup run even when startServer failed before setting the fields.
            if (::server.isInitialized) {
                server.destroy()
                // Asks the process to stop first, then forces it if it has not exited after 10
                // seconds.
                if (!server.waitFor(10, TimeUnit.SECONDS)) server.destroyForcibly()
            }
            if (::dir.isInitialized) dir.deleteRecursively()
        }

        /**
         * Each call builds a new transport and logs in, so no session state is carried between
         * tests.
         */
        private suspend fun signedIn(password: String = PASSWORD): CalibreTransport =
            CalibreTransport(baseUrl, ConnectionSecurity.automatic).also {
                it.login(CalibreTransport.Credentials(USER, password))
            }
    }

    @Test
    fun `lists, searches, downloads a book and reads the OPDS feed`() = runBlocking<Unit> {
        val transport = signedIn()
        // Signing in read the catalogue's front page and its browse rows.
        assertTrue(transport.browseEntries.any { it.title == "By Title" })

        val client = CalibreClient(transport)
        // Later calls are made against the server's default library.
        val library = assertNotNull(client.fetchLibraryInfo()).defaultLibrary
        // Searches the library for its book ids, then fetches those books, each paired with its
        // identifiers.
        val books = client.getBooks(client.searchBookIds(library), library)
        assertEquals(setOf("Lighthouse Days", "Zeppelin Evening"), books.map { it.first.title }.toSet())
        val (zeppelin, identifiers) = books.first { it.first.title == "Zeppelin Evening" }
        assertEquals(listOf("Bo Flyer"), zeppelin.authors)
        assertEquals(listOf(BookIdentifier("isbn", "9780306406157")), identifiers)
        val file = zeppelin.files.single()
        assertEquals("TXT", file.formatName)
        // The size reported for the file equals the exact number of bytes that were added.
        assertEquals(ZEPPELIN.size.toLong(), file.sizeBytes)

        // The catalogue search finds the book under the same id.
        val found = transport.searchFeed("zeppelin").entries
        assertEquals(listOf(zeppelin.id), found.map { it.id })

        val target = File(dir, "downloaded.txt")
        var progress = 0.0
        // The library resolves a file's address before it downloads; an absolute one stays as it is.
        transport.downloadFile(transport.resolveUrl(file.url), target) { progress = it }
        assertContentEquals(ZEPPELIN, target.readBytes())
        // The progress callback ends at exactly 1.0 once the whole file has been written.
        assertEquals(1.0, progress)
        // A range asks for a part of the file only, and learns its whole size.
        val chunk = transport.fetchFileRange(file.url, 2, 5)
        assertTrue(chunk.isPartial)
        assertEquals(ZEPPELIN.size.toLong(), chunk.totalSize)
        assertContentEquals(ZEPPELIN.copyOfRange(2, 7), chunk.data)

        // The OPDS feed: from the front page to the books by title.
        val root = transport.fetchFeed(transport.opdsRoot)
        // The navigation entry's link is resolved against the root feed's URL.
        val byTitle = assertNotNull(root.entries.first { it.title == "By Title" }.findNavigationUrl(transport.opdsRoot))
        val result = assertIs<FeedResult.Books>(OpdsBrowser.toBrowseResult(transport.fetchFeed(byTitle), byTitle))
        assertEquals(listOf("Lighthouse Days", "Zeppelin Evening"), result.books.map { it.title })
        // Sorted by title, the zeppelin book comes second and has the same calibre id as in the
        // book listing.
        assertEquals(zeppelin.calibreId, result.books[1].calibreId)
    }

    @Test
    fun `a wrong password is refused and the credentials are dropped`() = runBlocking<Unit> {
        val transport = CalibreTransport(baseUrl, ConnectionSecurity.automatic)
        // A wrong password makes login throw BadCredentials.
        assertFailsWith<CalibreClientException.BadCredentials> {
            transport.login(CalibreTransport.Credentials(USER, "not the password"))
        }
        // Without credentials nothing is sent, and the server keeps asking for them.
        assertEquals(null, transport.authHeader("$baseUrl/opds", "GET"))
        // A plain fetch made without credentials gets the server's challenge, which also surfaces
        // as BadCredentials.
        assertFailsWith<CalibreClientException.BadCredentials> { transport.fetchBytes("$baseUrl/opds") }
    }

    @Test
    fun `the offline catalogue follows books added and deleted on the server`() = runBlocking<Unit> {
        val client = CalibreClient(signedIn())
        val library = assertNotNull(client.fetchLibraryInfo()).defaultLibrary
        // Snapshots are stored under the shared directory and keyed by server address and user.
        val snapshots = SnapshotStore(File(dir, "catalogs"), baseUrl, USER)
        val sync = CatalogSync(client, library, BookStore(), snapshots)

        // The first sync at launch loads both books.
        assertEquals(CatalogSyncReport(CatalogSyncReport.Outcome.updated, added = 2, total = 2), sync.sync(SyncMode.launch, null))
        // A refresh with nothing changed reports up to date.
        assertEquals(CatalogSyncReport(CatalogSyncReport.Outcome.upToDate, added = 0, total = 2), sync.sync(SyncMode.refresh, null))

        val added = client.addBook("Fern Notes.txt", "Ferns unroll in spring.\n".toByteArray(), library)
        val counts = mutableListOf<Int>()
        // The refresh reports the one new book, and the callback receives the new total of 3.
        assertEquals(CatalogSyncReport(CatalogSyncReport.Outcome.updated, added = 1, total = 3), sync.sync(SyncMode.refresh) { counts += it })
        assertEquals(listOf(3), counts)

        client.deleteBooks(listOf(added), library)
        // After the delete the total is back to 2, and the sync reports updated although nothing
        // was added.
        assertEquals(CatalogSyncReport(CatalogSyncReport.Outcome.updated, added = 0, total = 2), sync.sync(SyncMode.refresh, null))
        // A full sync reloads everything and says so even when nothing changed.
        assertEquals(CatalogSyncReport(CatalogSyncReport.Outcome.reloaded, added = 0, total = 2), sync.sync(SyncMode.full, null))

        // The saved copy opens without the server, identifiers included.
        val offline = CatalogSync(client, library, BookStore(), snapshots)
        // loadSnapshot returns how many books it read from the saved copy.
        assertEquals(2, offline.loadSnapshot())
        // The live server is used only to find the id; the identifiers are then looked up in the
        // offline catalogue.
        val zeppelinId = client.getBooks(client.searchBookIds(library), library).first { it.first.title == "Zeppelin Evening" }.first.id
        assertEquals(listOf(BookIdentifier("isbn", "9780306406157")), offline.identifiersFor(zeppelinId))
    }

    @Test
    fun `highlights go up to the server and come back by book and format`() = runBlocking<Unit> {
        val client = CalibreClient(signedIn())
        val library = assertNotNull(client.fetchLibraryInfo()).defaultLibrary
        val lighthouse = client.getBooks(client.searchBookIds(library), library).first { it.first.title == "Lighthouse Days" }.first
        val bookId = assertNotNull(lighthouse.calibreId)
        // A minimal annotation object, which must come back equal field for field.
        val highlight = JsonObject(
            mapOf(
                "type" to JsonPrimitive("highlight"),
                "uuid" to JsonPrimitive("servers-1"),
                "timestamp" to JsonPrimitive("2024-01-02T03:04:05.000Z"),
                "start_cfi" to JsonPrimitive("/2/4"),
                "end_cfi" to JsonPrimitive("/2/6"),
                "highlighted_text" to JsonPrimitive("keeper"),
            ),
        )
        // The highlight is uploaded for the book's txt format.
        client.updateAnnotations(listOf(highlight), bookId, "txt", library)

        val found = client.getAnnotations(listOf(bookId to "txt"), library)
        // Keys join the book id and the format in upper case.
        assertEquals(setOf("$bookId:TXT"), found.keys)
        assertEquals(listOf(highlight), found.getValue("$bookId:TXT"))
    }
}
