/*
 * Tests PdfReadErrors.openRangedStream, which reads a remote PDF through a fetch function that
 * takes an offset and length and returns a ByteChunk. The fake servers here serve a generated PDF
 * larger than one 512 KiB chunk. readAll drains a cursor, and its bytes must match the file, while
 * the offsets asked for show which chunks were fetched. With a BookCache, a second open reads
 * everything past the probe from disk. The last tests cover servers that ignore ranges or give no
 * size, and how errorFor classifies a document that opened.
 */
package com.garrelia.core.reader

import com.garrelia.core.client.ByteChunk
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory

class ChunkedPdfReadTest {
    private val dir: File = Files.createTempDirectory("reader-pdf").toFile()
    private val url = "https://books.example/library/a.pdf"

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    /** Two pages, the first with a picture of noise, so that the file runs past one 512 KiB chunk. */
    private fun twoChunkPdf(): ByteArray = PDDocument().use { document ->
        val random = Random(7)
        // Seeded random pixels compress poorly even losslessly, which pushes the file past 524_288
        // bytes (512 × 1024), as asserted below.
        val noise = BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 400) for (x in 0 until 600) noise.setRGB(x, y, random.nextInt(0x1000000))
        val page = PDPage()
        document.addPage(page)
        PDPageContentStream(document, page).use {
            it.drawImage(LosslessFactory.createFromImage(document, noise), 20f, 20f, 300f, 200f)
        }
        document.addPage(PDPage())
        ByteArrayOutputStream().also { document.save(it) }.toByteArray()
    }

    /** A server that answers range requests for [file] with partial replies, noting each offset asked for. */
    private fun server(file: ByteArray, asked: MutableList<Long>): suspend (Long, Int) -> ByteChunk = { offset, length ->
        asked += offset
        val end = minOf(file.size.toLong(), offset + length).toInt()
        ByteChunk(file.copyOfRange(offset.toInt(), end), file.size.toLong(), true)
    }

    /**
     * Reads until readInto returns a negative count; a count of zero just loops again.
     */
    private fun readAll(cursor: ChunkedSource.ChunkedSourceCursor): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(100_000)
        while (true) {
            val n = cursor.readInto(buffer, 0, buffer.size)
            if (n < 0) break
            out.write(buffer, 0, n)
        }
        return out.toByteArray()
    }

    /**
     * The title holds quotes, so the cache must store them and read them back unchanged.
     */
    private fun cacheFor(size: Long) = BookCache(dir, url, size, "A \"Remote\" Book")

    @Test
    fun `a remote PDF is read chunk by chunk, and read again from the disk cache`() {
        val pdf = twoChunkPdf()
        assertTrue(pdf.size > 524_288)
        val asked = mutableListOf<Long>()

        // The reported size comes from the total given by the server in its reply to the probe at
        // offset 0.
        val source = PdfReadErrors.openRangedStream(url, server(pdf, asked), ::cacheFor)
        assertEquals(pdf.size.toLong(), source.size)
        val read = readAll(source.openCursor())
        assertContentEquals(pdf, read)
        // The probe brought the first chunk; only the second was asked for after it.
        assertEquals(listOf(0L, 524_288L), asked)
        // The reassembled bytes load as a normal two-page PDF that errorFor raises no error for.
        Loader.loadPDF(read).use { document ->
            assertNull(PdfReadErrors.errorFor(true, document.isEncrypted, document.numberOfPages, false))
            assertEquals(2, document.numberOfPages)
        }

        // Opened again with the server gone after the probe: the rest comes from the cache.
        asked.clear()
        // Any request past the probe fails, so a complete read proves the rest came from the cache
        // the first open filled.
        val probeOnly: suspend (Long, Int) -> ByteChunk = { offset, length ->
            if (offset != 0L) throw IllegalStateException("offline")
            server(pdf, asked)(offset, length)
        }
        val again = PdfReadErrors.openRangedStream(url, probeOnly, ::cacheFor)
        assertContentEquals(pdf, readAll(again.openCursor()))
        assertEquals(listOf(0L), asked)
        // The cache holds exactly one entry, for this book.
        val cached = BookCache.onlineDir(dir).listFiles()!!.single()
        assertEquals("A \"Remote\" Book", BookCache.readTitle(cached))
    }

    @Test
    fun `a server that sends whole files, or stops sending parts, cannot be read from`() {
        val pdf = twoChunkPdf()
        // Every reply is the whole file with the flag false, which the reader refuses as
        // rangesNotSupported.
        val whole: suspend (Long, Int) -> ByteChunk = { _, _ -> ByteChunk(pdf, pdf.size.toLong(), false) }
        val refused = assertFailsWith<ReadException> { PdfReadErrors.openRangedStream(url, whole, null) }
        assertEquals(PdfReadErrors.ReadError.rangesNotSupported, refused.error)
        // A reply with a null total size also fails to open.
        val sizeless: suspend (Long, Int) -> ByteChunk = { _, length -> ByteChunk(pdf.copyOf(length), null, true) }
        assertFailsWith<ReadException> { PdfReadErrors.openRangedStream(url, sizeless, null) }

        // Parts at first, then the whole file: the second chunk cannot be had, so reading stops
        // at the end of the first.
        var calls = 0
        // Ranged replies come only for the probe; from the second call on, the server sends the
        // whole file, so the cursor ends after the first 524_288 bytes instead of failing.
        val turning: suspend (Long, Int) -> ByteChunk = { offset, length ->
            if (calls++ == 0) server(pdf, mutableListOf())(offset, length) else ByteChunk(pdf, pdf.size.toLong(), false)
        }
        val source = PdfReadErrors.openRangedStream(url, turning, null)
        assertEquals(524_288, readAll(source.openCursor()).size)
    }

    @Test
    fun `a PDF that opened is shown unless it is locked, empty or an XFA form`() {
        // A file that did not open gives notAPDF whatever the rest is, and an encrypted one gives
        // passwordProtected even with zero pages. An unencrypted file with zero pages counts as
        // notAPDF, and pages with the last argument true give xfaForm.
        assertEquals(PdfReadErrors.ReadError.notAPDF, PdfReadErrors.errorFor(false, false, 3, false))
        assertEquals(PdfReadErrors.ReadError.passwordProtected, PdfReadErrors.errorFor(true, true, 0, false))
        assertEquals(PdfReadErrors.ReadError.notAPDF, PdfReadErrors.errorFor(true, false, 0, false))
        assertEquals(PdfReadErrors.ReadError.xfaForm, PdfReadErrors.errorFor(true, false, 2, true))
    }
}
