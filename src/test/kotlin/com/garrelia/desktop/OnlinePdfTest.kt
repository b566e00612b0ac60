/*
 * Serves a generated 12-page PDF from a local HttpServer that answers only byte-range requests and
 * opens it through openOnlinePdf. The test checks that the first page renders after fetching only
 * part of the file, and that prefetching the following pages asks for more. The set of requested
 * start offsets is written by the server's handler threads and read by the test, so it is
 * synchronized.
 */
package com.garrelia.desktop

import com.garrelia.core.client.ConnectionSecurity
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.BookCache
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory

/** A large PDF on a server read a page at a time (Settings › Online PDFs). */
class OnlinePdfTest {
    private val controller = LibraryController()

    /** Twelve pages, each with a picture of noise of about 300 KB. */
    private val pdf: ByteArray = PDDocument().use { document ->
        val random = Random(7)
        repeat(12) {
            val noise = BufferedImage(320, 320, BufferedImage.TYPE_INT_RGB)
            for (y in 0 until 320) for (x in 0 until 320) noise.setRGB(x, y, random.nextInt(0x1000000))
            val page = PDPage()
            document.addPage(page)
            PDPageContentStream(document, page).use { it.drawImage(LosslessFactory.createFromImage(document, noise), 20f, 20f, 300f, 300f) }
        }
        ByteArrayOutputStream().also { document.save(it) }.toByteArray()
    }

    /** The offsets the server was asked for, by byte range. */
    private val asked: MutableSet<Long> = Collections.synchronizedSet(sortedSetOf())

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val (from, to) = exchange.requestHeaders.getFirst("Range").removePrefix("bytes=").split("-").map { it.toLong() }
            // A range past the end is clipped to the last byte, and Content-Range still reports
            // the full size.
            val end = minOf(to, pdf.size - 1L)
            asked += from
            exchange.responseHeaders.add("Content-Range", "bytes $from-$end/${pdf.size}")
            exchange.sendResponseHeaders(206, end - from + 1)
            exchange.responseBody.use { it.write(pdf, from.toInt(), (end - from + 1).toInt()) }
        }
        start()
    }
    private val url = "http://localhost:${server.address.port}"
    private val account = LibraryAccount.create(url, "", ConnectionSecurity.automatic)

    @AfterTest
    fun cleanUp() {
        controller.removeAccount(account.id)
        server.stop(0)
        // Removes what online reading stored under the app's data directory.
        BookCache.onlineDir(AppDirectories.dataDir).deleteRecursively()
    }

    @Test
    fun `a server PDF opens on its first page without the rest, and the pages ahead are fetched`() = runBlocking {
        controller.addAccount(account, "")
        val file = BookFile("PDF", BookFormat.pdf, "$url/get/pdf/1", pdf.size.toLong())
        val book = BookRecord(id = "1", calibreId = 1, title = "Atlas", libraryID = account.id, files = listOf(file))
        val source = controller.openOnlinePdf(ReadingSession(book, file, controller.downloadedFile(book, file), online = true))
        try {
            assertEquals(12, source.pageCount)
            assertNotNull(source.renderPage(0, 0.5f))
            // Rounds up: a 3,700,000-byte file gives (3,700,000 + 524,287) / 524,288 = 8 chunks of
            // 512 KiB.
            val chunks = (pdf.size + 524_287) / 524_288
            // Counts distinct start offsets: opening the file and rendering page 0 must have asked
            // for fewer than half as many as there are chunks.
            assertTrue(asked.size < chunks / 2, "asked for $asked of $chunks chunks")

            // The pages ahead of the first are fetched in the background, as the reader asks.
            val before = asked.size
            // Each prefetch index gets a DelayedPageRefresh run with this runBlocking scope. copy
            // widens prefetchPages to 10 for this loop only and leaves the controller's
            // readingPolicy as it was.
            for (index in controller.readingPolicy.copy(prefetchPages = 10).prefetchIndices(0, source.pageCount)) DelayedPageRefresh(source, controller, index)(this)
            // Passes as soon as any new offset is requested, within 10 seconds.
            withTimeout(10_000) { while (asked.size <= before) delay(50) }
        } finally {
            // Closed in finally so the source is released even when an assertion fails.
            source.close()
        }
    }
}
