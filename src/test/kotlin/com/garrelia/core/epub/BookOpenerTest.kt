/*
 * Tests BookOpener.open, which turns files of many formats into a Book with a spine of chapters, a
 * table of contents, resources and a name. The file and zip helpers write plain or zipped inputs
 * into a temporary folder that cleanUp deletes after each test. The chapters helper renders each
 * spine document as flattened text, so assertions compare words rather than markup. Further tests
 * cover an RTF byte order mark, releasing the zip file on close, and ReaderException for inputs no
 * reader accepts.
 */
package com.garrelia.core.epub

import java.io.File
import java.nio.file.Files
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class BookOpenerTest {
    private val dir: File = Files.createTempDirectory("formats-opener").toFile()

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    /**
     * Writes the text and returns the File, so it can be passed straight to open.
     */
    private fun file(name: String, text: String) = File(dir, name).apply { writeText(text) }

    /**
     * Entries are written in the map's insertion order. Each putNextEntry closes the entry before
     * it, and use closes the last one.
     */
    private fun zip(name: String, entries: Map<String, String>) = File(dir, name).apply {
        ZipOutputStream(outputStream()).use { zip ->
            for ((path, text) in entries) {
                zip.putNextEntry(ZipEntry(path))
                zip.write(text.toByteArray())
            }
        }
    }

    /** The book's chapters as plain text, one string per spine entry. */
    private fun chapters(book: Book): List<String> = book.spine.map { chapter ->
        book.getResource(chapter.path)!!.decodeText()
            .substringAfter("<body").replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim()
    }

    /**
     * PNG bytes embedded as the FB2 binary and compared byte for byte after reading back.
     */
    private val pixel = Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==",
    )

    @Test
    fun `documents of many kinds open as books of chapters`() {
        val fb2 = file("tale.fb2", """<?xml version="1.0" encoding="utf-8"?>
            <FictionBook xmlns="http://www.gribuser.ru/xml/fictionbook/2.0" xmlns:l="http://www.w3.org/1999/xlink">
              <description><title-info><book-title>The Ferry</book-title></title-info></description>
              <body>
                <section><title><p>Departure</p></title><p>The ferry left at dawn.</p><image l:href="#pic"/></section>
                <section><title><p>Arrival</p></title><p>It reached the <emphasis>island</emphasis> by noon.</p></section>
              </body>
              <binary id="pic" content-type="image/png">${Base64.getEncoder().encodeToString(pixel)}</binary>
            </FictionBook>""")
        val fb2Book = BookOpener.open(fb2)
        assertEquals("The Ferry", fb2Book.name)
        assertEquals(listOf("Departure", "Arrival"), fb2Book.spine.map { it.title })
        assertTrue(chapters(fb2Book)[1].contains("It reached the island by noon."))
        // The image referenced as "#pic" is stored under images/ with its binary id.
        assertTrue(pixel.contentEquals(fb2Book.getResource("images/pic")!!.data))

        // Each markdown heading, at level one or two, starts a chapter titled with its text.
        val markdown = BookOpener.open(file("notes.md", "# Tides\n\nHigh water at *six*.\n\n## Winds\n\nFrom the [west](#tides).\n"))
        assertEquals(listOf("Tides", "Winds"), markdown.spine.map { it.title })
        assertTrue(chapters(markdown)[0].contains("High water at six ."))

        val html = BookOpener.open(file("page.htm", "<html><body><h1>Harbour</h1><p>Boats and nets.</p></body></html>"))
        // With no title in the page, the name comes from the file name without its extension. The
        // single chapter is stored as index.html.
        assertEquals("page", html.name)
        assertEquals(listOf("index.html"), html.spine.map { it.path })
        assertTrue(chapters(html)[0].contains("Boats and nets."))

        // A zip of HTML pages: the index page first, the rest in natural order.
        val site = BookOpener.open(zip("site.zip", mapOf(
            "page10.html" to "<p>ten</p>", "page2.html" to "<p>two</p>", "index.html" to "<p>start</p>", "style.css" to "p{}",
        )))
        // index.html comes first, then the pages in natural order, so page2 precedes page10. The
        // stylesheet is not a chapter.
        assertEquals(listOf("start", "two", "ten"), chapters(site))

        // Zipped plain text, split at its chapter headings.
        val text = BookOpener.open(zip("story.txtz", mapOf("story.txt" to "Chapter 1\n\nIt rained.\n\nChapter 2\n\nIt cleared.\n")))
        // The "Chapter N" lines become the entries of the table of contents.
        assertEquals(listOf("Chapter 1", "Chapter 2"), text.toc.map { it.title })

        // The name comes from the title in the \info group, not from the body text.
        val rtf = BookOpener.open(file("letter.rtf", """{\rtf1\ansi{\info{\title The Letter}}{\b Dear} friend,\par See you soon.\par}"""))
        assertEquals("The Letter", rtf.name)
        assertTrue(chapters(rtf).joinToString(" ").contains("See you soon."))

        val odt = BookOpener.open(zip("minutes.odt", mapOf("content.xml" to """<?xml version="1.0"?>
            <office:document-content xmlns:office="urn:oasis:names:tc:opendocument:xmlns:office:1.0"
                xmlns:text="urn:oasis:names:tc:opendocument:xmlns:text:1.0"><office:body><office:text>
              <text:h text:outline-level="1">Minutes</text:h><text:p>The meeting opened at nine.</text:p>
            </office:text></office:body></office:document-content>""")))
        assertTrue(chapters(odt)[0].contains("The meeting opened at nine."))

        val docx = BookOpener.open(zip("report.docx", mapOf(
            "word/document.xml" to """<?xml version="1.0"?>
                <w:document xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main"><w:body>
                  <w:p><w:r><w:rPr><w:b/></w:rPr><w:t>Findings</w:t></w:r></w:p>
                  <w:p><w:r><w:t xml:space="preserve">The bridge </w:t></w:r><w:r><w:t>held.</w:t></w:r></w:p>
                </w:body></w:document>""",
        )))
        // The two runs join into one paragraph; xml:space="preserve" keeps the trailing space in
        // "The bridge ".
        assertTrue(chapters(docx)[0].contains("The bridge held."))

        val abiword = BookOpener.open(file("draft.abw", """<?xml version="1.0"?>
            <abiword><metadata><m key="dc.title">Draft</m></metadata><section><p>First line.</p><p>Second line.</p></section></abiword>"""))
        assertTrue(chapters(abiword)[0].contains("Second line."))
    }

    @Test
    fun `an RTF file that starts with a byte order mark opens without showing it`() {
        val rtf = BookOpener.open(file("letter.rtf", "\uFEFF" + """{\rtf1\ansi Dear friend,\par}"""))
        // substringAfter(">") removes the ">" that chapters leaves from the body tag. What remains
        // must be exactly the text, with no byte order mark in front.
        assertEquals("Dear friend,", chapters(rtf).single().substringAfter(">").trim())
    }

    @Test
    fun `a zipped book lets its file go once it is closed`() {
        val site = zip("site.zip", mapOf("index.html" to "<p>start</p>", "page2.html" to "<p>two</p>"))
        val text = zip("story.txtz", mapOf("story.txt" to "Chapter 1\n\nIt rained.\n"))
        for (opened in listOf(site, text)) {
            val book = BookOpener.open(opened)
            assertTrue(chapters(book).isNotEmpty())
            book.close()
        }
        // The files this process still holds open, by path (none are listed where /proc is missing).
        val held = File("/proc/self/fd").listFiles().orEmpty().mapNotNull { runCatching { Files.readSymbolicLink(it.toPath()).toString() }.getOrNull() }
        assertEquals(emptyList(), held.filter { it == site.canonicalPath || it == text.canonicalPath })
    }

    @Test
    fun `files no reader takes are refused with a reason`() {
        // The cases are an unknown binary file, a .zip that is not a zip, a zip holding only a
        // picture, and an FB2 with no body.
        assertFailsWith<BookOpener.ReaderException> { BookOpener.open(file("data.bin", "?")) }
        assertFailsWith<BookOpener.ReaderException> { BookOpener.open(file("broken.zip", "not a zip")) }
        assertFailsWith<BookOpener.ReaderException> { BookOpener.open(zip("empty.zip", mapOf("picture.png" to "x"))) }
        assertFailsWith<BookOpener.ReaderException> { BookOpener.open(file("empty.fb2", "<FictionBook/>")) }
    }
}
