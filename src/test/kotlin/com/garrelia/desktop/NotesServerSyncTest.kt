/*
 * Runs LibraryController against in-process HttpServer instances on the loopback address. Adding a
 * library by URL decides from the server's answers whether it is a calibre content server. Syncing
 * a book's notes fetches its annotations from that server. stubServer starts a server that replies
 * through a function from path to status and body, and records it. cleanUp removes every account
 * pointing at those servers and then stops them.
 */
package com.garrelia.desktop

import com.garrelia.core.client.CalibreClientException
import com.garrelia.core.client.ConnectionSecurity
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Libraries added by their server's answer, and a book's notes brought from its calibre server. */
class NotesServerSyncTest {
    private val controller = LibraryController()
    private val servers = mutableListOf<HttpServer>()

    /** A server on this computer's loopback that answers every request through [answer]. */
    private fun stubServer(answer: (path: String) -> Pair<Int, String>): String {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the default.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange: HttpExchange ->
            val (status, body) = answer(exchange.requestURI.rawPath)
            val bytes = body.toByteArray()
            // An empty body is sent with length -1, which HttpServer treats as no response body.
            // Any other body is sent with its exact byte count.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        servers += server
        // Accounts store this URL, so cleanUp rebuilds it the same way to find them.
        return "http://localhost:${server.address.port}"
    }

    @AfterTest
    fun cleanUp() {
        val urls = servers.map { "http://localhost:${it.address.port}" }
        // Accounts are removed before the servers stop. They are matched on the exact URL strings
        // stubServer returned.
        controller.accounts.filter { it.server in urls }.forEach { controller.removeAccount(it.id) }
        servers.forEach { it.stop(0) }
    }

    /**
     * addLibrary finishes later. This waits up to 10 seconds for the first account of [url], then
     * 200 ms more so the server's remaining libraries are added too, and returns every account of
     * [url].
     */
    private fun addAndWait(url: String) = runBlocking {
        controller.addLibrary(url, "reader", "secret", ConnectionSecurity.automatic)
        withTimeout(10_000) { while (controller.accounts.none { it.server == url }) delay(50) }
        delay(200)
        controller.accounts.filter { it.server == url }
    }

    @Test
    fun `a calibre content server's libraries are each added as one, any other server as Calibre-Web`() {
        // Only library-info answers. It maps library ids to names, so "books" and "comics" should
        // each become an account, with "Comics" as that account's name.
        val calibre = stubServer { path ->
            if (path.endsWith("/ajax/library-info")) 200 to """{"library_map":{"books":"Books","comics":"Comics"},"default_library":"books"}"""
            else 404 to ""
        }
        val added = addAndWait(calibre)
        assertEquals(setOf("books", "comics"), added.map { it.calibreLibrary }.toSet())
        assertTrue(added.all { it.kind == LibraryAccount.Kind.calibreServer })
        assertEquals("Comics", added.single { it.calibreLibrary == "comics" }.libraryName)

        // A server that answers 404 everywhere is not taken for calibre: it is added once, with no
        // kind and no calibre library.
        val web = stubServer { 404 to "" }
        val other = addAndWait(web).single()
        assertEquals(null, other.kind)
        assertEquals(null, other.calibreLibrary)
    }

    @Test
    fun `a calibre content server that refuses the password is said so and not added`() = runBlocking {
        // A 401 makes addLibrary set errorText and add no account. The loop waits for errorText
        // because the result arrives asynchronously.
        val url = stubServer { 401 to "" }
        controller.addLibrary(url, "reader", "wrong", ConnectionSecurity.automatic)
        withTimeout(10_000) { while (controller.errorText == null) delay(50) }
        assertEquals("The server rejected the username or password.", controller.errorText)
        assertTrue(controller.accounts.none { it.server == url })
    }

    @Test
    fun `a book's notes come from its calibre server once, and a book of no such server is refused`() = runBlocking {
        // One highlight in calibre's annotation format. Its uuid becomes the note id and its
        // "notes" field the note's text.
        val annotation = """{"type":"highlight","uuid":"note-1","timestamp":"2026-01-02T03:04:05Z",""" +
            """"highlighted_text":"a quote","notes":"said on the server",""" +
            """"calibre_reader":{"format":"epub","path":"ch1.xhtml","start":0,"end":7}}"""
        val url = stubServer { path ->
            if (path.startsWith("/book-get-annotations/books/")) 200 to """{"7:EPUB":{"annotations_map":{"highlight":[$annotation]}}}"""
            else 404 to ""
        }
        // The account is added directly with addAccount, skipping server detection, for calibre
        // library "books".
        val account = LibraryAccount.create(url, "reader", ConnectionSecurity.automatic, "books")
        controller.addAccount(account, "secret")
        val record = BookRecord(
            id = "7", calibreId = 7, title = "On the Server", libraryID = account.id,
            files = listOf(BookFile("EPUB", BookFormat.epub, "$url/get/EPUB/7/books")),
        )
        assertTrue(controller.canSyncNotes(record))
        // The finally block deletes the synced notes even when an assertion fails.
        try {
            val first = controller.syncNotes(record)
            assertEquals(listOf("note-1"), first.added.map { it.id })
            assertEquals("said on the server", controller.notes(record).single().text)
            // The same note again is nothing new.
            val second = controller.syncNotes(record)
            assertTrue(second.added.isEmpty() && second.updated.isEmpty())
        } finally {
            controller.notes(record).forEach { controller.deleteNote(it) }
        }

        // A local-library book has no server to sync with: canSyncNotes answers false and
        // syncNotes throws.
        val local = BookRecord(id = "here", title = "Only Here", libraryID = "local:")
        assertEquals(false, controller.canSyncNotes(local))
        assertFailsWith<CalibreClientException> { controller.syncNotes(local) }
        // Makes runBlocking, and so the test function, return Unit rather than the caught
        // exception.
        Unit
    }
}
