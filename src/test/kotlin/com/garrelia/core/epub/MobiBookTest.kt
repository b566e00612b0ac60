/*
 * Tests MobiBook on Mobipocket and KF8 files, and the path from a MobiBook through
 * ConversionPlanner.convertSource to an EPUB that EpubBook reads back. Most tests load classpath
 * fixtures as bytes. One test builds books at run time with the external ebook-convert command in
 * a temporary folder that cleanUp deletes after each test. Other tests corrupt fixture bytes to
 * check which MobiException subtype is thrown, and the last one hand-builds a HUFF and a CDIC
 * record to drive HuffCdicDecompressor directly. Content checks pull href and src values out of
 * decoded spine documents with regexes and look those paths up again with getResource.
 */
package com.garrelia.core.epub

import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/**
 * book.mobi (Mobipocket 6, PalmDoc compressed) and book.azw3 (KF8) under
 * src/test/resources/com/garrelia/core/epub were made from one small HTML book with Debian's
 * ebook-convert: two chapters, a picture, a link from the first chapter to the second.
 */
class MobiBookTest {
    /**
     * Each test instance gets its own temporary folder, so books written by one test cannot
     * collide with another's.
     */
    private val dir: File = Files.createTempDirectory("formats-mobi").toFile()

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    /**
     * The !! makes a missing resource fail at once with a NullPointerException instead of a
     * confusing failure later.
     */
    private fun fixture(name: String): ByteArray =
        MobiBookTest::class.java.getResourceAsStream("/com/garrelia/core/epub/$name")!!.readBytes()

    /**
     * Joins the decoded text of every spine document in reading order, so an `in` check can find a
     * phrase in any chapter. A spine path without a resource fails the test through !!.
     */
    private fun text(book: Book): String = book.spine.joinToString("\n") { book.getResource(it.path)!!.decodeText() }

    @Test
    fun `a Mobipocket book gives its chapters, links and pictures`() {
        val book = MobiBook(fixture("book.mobi"))
        assertEquals("Harbour Lights", book.name)
        val all = text(book)
        assertTrue("café owners swept the steps" in all)
        // Checks that accented Latin and CJK text survive decoding, not only ASCII.
        assertTrue("港口的灯火。 By morning the boats had gone." in all)
        // The chapters are cut at page breaks, and a link into another part names that part.
        val first = book.getResource(book.spine[0].path)!!.decodeText()
        // Group 1 is the part file and group 2 the filepos anchor. The next lines require that
        // this anchor exists as an id in that part, and that the part holds the second chapter.
        val target = Regex("""href="(part\d+\.html)#(filepos\d+)"""").find(first)!!
        val second = book.getResource(target.groupValues[1])!!.decodeText()
        assertTrue("id=\"${target.groupValues[2]}\"" in second && "Chapter Two" in second)
        val image = Regex("""src="(images/[^"]+)"""").find(first)!!.groupValues[1]
        val picture = book.getResource(image)!!
        assertEquals("image/jpeg", picture.mimeType)
        // The first two bytes must match the JPEG start marker, so the data itself is checked and
        // not only the claimed MIME type.
        assertContentEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), picture.data.copyOf(2))
    }

    @Test
    fun `a KF8 book gives its parts with their titles, styles and pictures`() {
        val book = MobiBook(fixture("book.azw3"))
        assertEquals("Harbour Lights", book.name)
        // Only the first two entries are compared, so any further entries the converter adds do
        // not fail the test.
        assertEquals(listOf("Chapter One", "Chapter Two"), book.toc.take(2).map { it.title })
        val first = book.getResource(book.spine[0].path)!!.decodeText()
        val style = Regex("""href="(styles/[^"]+\.css)"""").find(first)!!.groupValues[1]
        assertEquals("text/css", book.getResource(style)!!.mimeType)
        val image = Regex("""src="(images/[^"]+)"""").find(first)!!.groupValues[1]
        assertContentEquals("\u0089PNG".toByteArray(Charsets.ISO_8859_1), book.getResource(image)!!.data.copyOf(4))
        assertTrue("港口的灯火" in text(book))
    }

    @Test
    fun `a book's own contents name its chapters, in MOBI, in AZW3 and in the EPUB made of it`() {
        // Chapter titles that are no headings, and no page breaks: only the book's contents name them.
        val names = listOf("The Storm Arrives", "A Ship in Trouble", "Quiet Waters")
        // The chapter titles are plain paragraphs of class "chapter", so heading detection cannot
        // find them.
        val html = File(dir, "tales.html").apply {
            writeText("<html><head><title>Harbour Tales</title></head><body>" +
                names.joinToString("") { "<p class=\"chapter\">$it</p><p>Rain and rope and the long night over the harbour.</p>" } + "</body></html>")
        }
        // The same checks run for an old-style MOBI (forced with --mobi-file-type old) and for an
        // AZW3 with default options.
        for ((name, options) in listOf("tales.mobi" to listOf("--mobi-file-type", "old"), "tales.azw3" to emptyList())) {
            val made = File(dir, name)
            // The --level1-toc XPath selects the chapter paragraphs, so the table of contents the
            // book carries is the only source of the three titles.
            val convert = ProcessBuilder(listOf("ebook-convert", html.path, made.path, "--chapter-mark", "none", "--page-breaks-before", "/",
                "--chapter", "/", "--level1-toc", "//h:p[@class='chapter']", "--no-inline-toc") + options).redirectErrorStream(true).start()
            // Output is drained before waitFor so the child cannot block on a full pipe.
            // redirectErrorStream merges stderr into the same stream.
            convert.inputStream.readAllBytes()
            assertEquals(0, convert.waitFor())

            val book = MobiBook(made.readBytes())
            // The titles must match exactly and in order, with no extra entries.
            assertEquals(names, book.toc.map { it.title })
            // Each entry's fragment must appear as an id in the document it points to. The message
            // names the format and the title.
            for (entry in book.toc) assertTrue("id=\"${entry.fragment}\"" in book.getResource(entry.path)!!.decodeText(), "$name: ${entry.title}")

            val epub = File(dir, "$name.epub")
            ConversionPlanner.convertSource(book, EpubWriter.Metadata("Harbour Tales", emptyList(), "en"), epub) {}
            val converted = EpubBook(epub)
            assertEquals(names, converted.toc.map { it.title })
            // The same anchor check after conversion shows that fragment ids survive the rewrite
            // into XHTML.
            for (entry in converted.toc) assertTrue("id=\"${entry.fragment}\"" in converted.getResource(entry.path)!!.decodeText(), "$name EPUB: ${entry.title}")
        }
    }

    @Test
    fun `damaged and foreign files are refused`() {
        // A blank 100-byte buffer must be refused as a foreign file, which is a different
        // exception from the corrupt case below.
        assertFailsWith<MobiException.NotMobiException> { MobiBook(ByteArray(100)) }
        val bytes = fixture("book.mobi")
        // The record list claims more records than the file holds.
        val truncated = bytes.copyOf(200)
        assertFailsWith<MobiException.CorruptException> { MobiBook(truncated) }
        // The encryption field of the PalmDoc header (record 0, bytes 12-13) marks DRM.
        val record0 = ((bytes[78].toInt() and 0xFF) shl 24) or ((bytes[79].toInt() and 0xFF) shl 16) or
            ((bytes[80].toInt() and 0xFF) shl 8) or (bytes[81].toInt() and 0xFF)
        // Writes the low byte of the big-endian encryption field on a copy, leaving everything
        // else as in the fixture.
        val locked = bytes.copyOf().also { it[record0 + 13] = 2 }
        assertFailsWith<MobiException.DrmProtectedException> { MobiBook(locked) }
    }

    @Test
    fun `a Mobipocket book converts to an EPUB that opens again`() {
        val source = MobiBook(fixture("book.mobi"))
        val target = File(dir, "book.epub")
        val metadata = EpubWriter.Metadata(title = "Harbour Lights", authors = listOf("Ada Quill"), language = "en")
        var progress = 0.0
        ConversionPlanner.convertSource(source, metadata, target) { progress = it }
        // The callback's last report must be exactly 1.0.
        assertEquals(1.0, progress)

        val epub = EpubBook(target)
        assertEquals("Harbour Lights", epub.name)
        assertEquals("en", epub.language)
        // One EPUB content document per source spine entry, with none merged or dropped.
        assertEquals(source.spine.size, epub.spine.size)
        assertTrue(epub.spine.all { it.path.startsWith("OEBPS/") && it.path.endsWith(".xhtml") })
        // Every content document is well-formed XHTML, and the links follow the renamed files.
        val parser = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
        val first = epub.getResource(epub.spine[0].path)!!.decodeText()
        for (chapter in epub.spine) parser.parse(epub.getResource(chapter.path)!!.data.inputStream())
        // Links stay relative to the OEBPS folder, so the lookup adds that prefix.
        val link = Regex("""href="(part\d+\.xhtml)#filepos\d+"""").find(first)!!.groupValues[1]
        assertTrue(epub.getResource("OEBPS/$link") != null)
        val image = Regex("""src="(images/[^"]+)"""").find(first)!!.groupValues[1]
        assertEquals("image/jpeg", epub.getResource("OEBPS/$image")!!.mimeType)
        ZipFile(target).use { zip ->
            // The mimetype entry comes first and is stored.
            val entry = zip.entries().nextElement()
            assertEquals("mimetype", entry.name)
            assertEquals(ZipEntry.STORED, entry.method)
            // Both the EPUB 3 navigation document and the NCX table of contents must be written.
            assertTrue(zip.getEntry("OEBPS/nav.xhtml") != null && zip.getEntry("OEBPS/toc.ncx") != null)
        }
    }

    @Test
    fun `HUFF codes of nine bits, flagged direct in the base table, pick their dictionary entries`() {
        // Every top byte p holds two 9-bit codes: 2p+1 is entry 0 ("A"), 2p is entry 1 ("B").
        val huff = ByteArray(24 + 1024 + 256)
        "HUFF".toByteArray().copyInto(huff)
        // Writes the low 32 bits of v big-endian at offset `at`, most significant byte first.
        fun put(at: Int, v: Long) { for (i in 0 until 4) huff[at + i] = (v shr (24 - 8 * i)).toByte() }
        // The header words point to the first table, right after the 24-byte header, and to the
        // second table, after 256 entries of 4 bytes (24 + 1024).
        put(8, 24); put(12, 24 + 1024)
        // Fills one 4-byte entry per top byte. For p = 0 the value is (1 shl 8) or 0x80 or 9,
        // which is 0x189.
        for (p in 0 until 256) put(24 + p * 4, ((2L * p + 1) shl 8) or 0x80 or 9)
        val cdic = "CDIC".toByteArray() + byteArrayOf(0, 0, 0, 16, 0, 0, 0, 2, 0, 0, 0, 1, 0, 4, 0, 7) +
            byteArrayOf(0x80.toByte(), 1, 'A'.code.toByte(), 0x80.toByte(), 1, 'B'.code.toByte())
        // The codes 000000001 and 000000000, then padding.
        val text = HuffCdicDecompressor(huff, listOf(cdic)).decompress(byteArrayOf(0, 0x80.toByte(), 0))
        assertEquals("AB", String(text, Charsets.US_ASCII))
    }
}
