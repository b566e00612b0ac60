/*
 * Tests ConversionPlanner.convertPdf, which writes an EPUB of chapters from a PagedBook and
 * reports progress through a callback. Pages is an in-memory PagedBook: getPageTitle returns a
 * page's full text and getPageBytes returns a three-byte stub ending in the page index. The first
 * test reads the result back with EpubBook and ZipFile. The second expects ConversionException for
 * textless pages and no leftover files.
 */
package com.garrelia.core.epub

import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class HtmlBookTest {
    private val dir: File = Files.createTempDirectory("formats-pdf-epub").toFile()

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    /** The pages of a PDF as its text layer gives them, with its outline. */
    private class Pages(private val texts: List<String>, override val toc: List<PagedBook.TocEntry>) : PagedBook {
        override val pageCount: Int get() = texts.size
        override fun getPageTitle(index: Int): String = texts[index]
        override fun getPageBytes(page: Int, size: Int): ByteArray? = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), page.toByte())
    }

    /**
     * The same running head tops each page and the page number ends it, so the converter can
     * recognise and drop both.
     */
    private fun page(number: Int, vararg lines: String) =
        (listOf("THE HARBOUR BOOK") + lines + listOf("$number")).joinToString("\n")

    @Test
    fun `a PDF with text converts to an EPUB of its chapters`() {
        val pdf = Pages(
            listOf(
                page(1, "Chapter One", "", "The boats came in late that evening, and the har-", "bour filled with their lights."),
                page(2, "Nets", "", "Nets were hung to dry along the whole of the western wall by the fishermen."),
                page(3, "Chapter Two", "", "By morning the tide had turned and the quay was quiet again for hours."),
            ),
            listOf(PagedBook.TocEntry("Chapter One", 0, 0), PagedBook.TocEntry("Nets", 1, 1), PagedBook.TocEntry("Chapter Two", 2, 0)),
        )
        val target = File(dir, "harbour.epub")
        var progress = 0.0
        ConversionPlanner.convertPdf(pdf, EpubWriter.Metadata("The Harbour"), target, File(dir, "pages")) { progress = it }
        // The last progress value reported is 1.0.
        assertEquals(1.0, progress)

        val epub = EpubBook(target)
        // The top-level outline entries start the chapters; a deeper one points at its page.
        assertEquals(listOf("Chapter One", "Chapter Two"), epub.spine.map { it.title })
        assertEquals(listOf("Chapter One" to null, "Nets" to "page-2", "Chapter Two" to null), epub.toc.map { it.title to it.fragment })
        val first = epub.getResource(epub.spine[0].path)!!.decodeText()
        // The running head and the page numbers go, and a word broken over two lines joins up.
        assertFalse("THE HARBOUR BOOK" in first)
        // "har-" at a line end and "bour" on the next line join into "harbour".
        assertTrue("the harbour filled with their lights." in first)
        assertTrue("id=\"page-2\"" in first)
        // A picture of the first page becomes the cover.
        ZipFile(target).use { assertTrue(it.getEntry("OEBPS/cover.jpg") != null) }
    }

    @Test
    fun `a PDF of scanned pages is not converted`() {
        // Four blank pages mean no text to convert. Both the target and the working folder must be
        // absent afterwards.
        val scanned = Pages(List(4) { "" }, emptyList())
        val target = File(dir, "scan.epub")
        assertFailsWith<ConversionPlanner.ConversionException> {
            ConversionPlanner.convertPdf(scanned, EpubWriter.Metadata("Scan"), target, File(dir, "scan-pages")) {}
        }
        assertFalse(target.exists() || File(dir, "scan-pages").exists())
    }
}
