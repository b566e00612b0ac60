/*
 * Tests EpubBook against EPUB containers built in a temporary folder. The epub helper writes the
 * mimetype entry stored and uncompressed, then the given members deflated. container points at
 * OPS/package.opf, opf fills a manifest and spine template, and nav and ncx supply the two kinds
 * of table of contents. The tests check metadata, spine order with duplicates and unknown ids
 * removed, table-of-contents levels, path matching, media types, and the exceptions raised for
 * broken packages.
 */
package com.garrelia.core.epub

import java.io.File
import java.nio.file.Files
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class EpubBookTest {
    private val dir: File = Files.createTempDirectory("formats-epub").toFile()

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    /** Writes an EPUB container holding [files], the mimetype entry first and stored. */
    private fun epub(name: String, files: Map<String, String>): File {
        val file = File(dir, name)
        ZipOutputStream(file.outputStream()).use { zip ->
            val mimetype = "application/epub+zip".toByteArray()
            // STORED entries need their size and CRC set before putNextEntry, or ZipOutputStream
            // throws.
            zip.setMethod(ZipOutputStream.STORED)
            zip.putNextEntry(ZipEntry("mimetype").apply {
                size = mimetype.size.toLong()
                crc = CRC32().apply { update(mimetype) }.value
            })
            zip.write(mimetype)
            // Switches back so the remaining members are compressed.
            zip.setMethod(ZipOutputStream.DEFLATED)
            for ((path, text) in files) {
                zip.putNextEntry(ZipEntry(path))
                zip.write(text.toByteArray())
            }
        }
        return file
    }

    /**
     * Manifest hrefs resolve against the folder of this package path, so "text/one.xhtml" becomes
     * "OPS/text/one.xhtml".
     */
    private val container = "META-INF/container.xml" to """<?xml version="1.0"?>
        <container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container">
          <rootfiles><rootfile full-path="OPS/package.opf" media-type="application/oebps-package+xml"/></rootfiles>
        </container>"""

    /**
     * The c2 href is percent-encoded, so "two%20b.xhtml" must match the member "OPS/text/two
     * b.xhtml". The stylesheet is declared as text/xml to test the fallback to a type inferred
     * from the file name. spineAttributes is inserted inside the spine tag.
     */
    private fun opf(spine: String, extraManifest: String = "", language: String = "fr", spineAttributes: String = "") = """<?xml version="1.0"?>
        <package xmlns="http://www.idpf.org/2007/opf" version="3.0">
          <metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>Le Phare</dc:title><dc:language>$language</dc:language></metadata>
          <manifest>
            <item id="c1" href="text/one.xhtml" media-type="application/xhtml+xml"/>
            <item id="c2" href="text/two%20b.xhtml" media-type="application/xhtml+xml"/>
            <item id="img" href="images/lamp.png" media-type="image/png"/>
            <item id="css" href="style.css" media-type="text/xml"/>
            $extraManifest
          </manifest>
          <spine toc="ncx"$spineAttributes>$spine</spine>
        </package>"""

    private fun chapter(title: String) = """<html xmlns="http://www.w3.org/1999/xhtml"><head><title>$title</title></head><body><p>$title</p></body></html>"""

    /**
     * A landmarks nav comes before the toc nav, and its "Start" entry must not appear. The label
     * split over two lines must read "The middle", and the link to missing.xhtml is dropped.
     */
    private val nav = """<html xmlns="http://www.w3.org/1999/xhtml" xmlns:epub="http://www.idpf.org/2007/ops"><body>
        <nav epub:type="landmarks"><ol><li><a href="text/one.xhtml">Start</a></li></ol></nav>
        <nav epub:type="toc"><ol>
          <li><a href="text/one.xhtml">One</a><ol><li><a href="text/one.xhtml#middle">The
              middle</a></li></ol></li>
          <li><a href="text/two%20b.xhtml">Two</a></li>
          <li><a href="text/missing.xhtml">Gone</a></li>
        </ol></nav></body></html>"""

    /**
     * The nested navPoint has a blank label and a fragment, to test the fallback to the path and
     * the level.
     */
    private val ncx = """<ncx xmlns="http://www.daisy.org/z3986/2005/ncx/"><navMap>
        <navPoint><navLabel><text>First</text></navLabel><content src="text/one.xhtml"/>
          <navPoint><navLabel><text> </text></navLabel><content src="text/two%20b.xhtml#end"/></navPoint>
        </navPoint></navMap></ncx>"""

    @Test
    fun `an EPUB gives its spine, contents and resources`() {
        val file = epub("book.epub", mapOf(
            container,
            "OPS/package.opf" to opf(
                """<itemref idref="c2"/><itemref idref="c1"/><itemref idref="c2"/><itemref idref="nowhere"/>""",
                """<item id="nav" href="nav.xhtml" media-type="application/xhtml+xml" properties="nav"/>""",
            ),
            "OPS/nav.xhtml" to nav,
            "OPS/text/one.xhtml" to chapter("One"),
            "OPS/text/two b.xhtml" to chapter("Two"),
            "OPS/images/lamp.png" to "not really a png",
            "OPS/style.css" to "p { margin: 0 }",
        ))
        val book = EpubBook(file)
        assertEquals("Le Phare", book.name)
        assertEquals("fr", book.language)
        assertFalse(book.isPreformatted)
        // Spine order, each document once, unknown items skipped, titles from the contents.
        assertEquals(listOf(BookChapter("OPS/text/two b.xhtml", "Two"), BookChapter("OPS/text/one.xhtml", "One")), book.spine)
        assertEquals(
            listOf(
                BookTOCEntry("One", "OPS/text/one.xhtml", null, 0),
                BookTOCEntry("The middle", "OPS/text/one.xhtml", "middle", 1),
                BookTOCEntry("Two", "OPS/text/two b.xhtml", null, 0),
            ),
            book.toc,
        )
        // The lookup ignores case and "./" segments, and one.xhtml is at index 1 because two
        // b.xhtml comes first.
        assertEquals(1, book.spineIndexOf("ops/TEXT/./one.xhtml"))
        val chapter = book.getResource("OPS/text/one.xhtml")!!
        assertEquals("application/xhtml+xml", chapter.mimeType)
        assertTrue(chapter.decodeText().contains("<p>One</p>"))
        assertEquals("image/png", book.getResource("OPS/images/lamp.png")!!.mimeType)
        // A generic declared type gives way to the one the name tells.
        assertEquals("text/css", book.getResource("OPS/style.css")!!.mimeType)
        // Listed in the nav but absent from the zip, so there is no resource.
        assertNull(book.getResource("OPS/text/missing.xhtml"))
        book.close()
    }

    @Test
    fun `without a navigation document the NCX gives the contents`() {
        val file = epub("ncx.epub", mapOf(
            container,
            "OPS/package.opf" to opf(
                """<itemref idref="c1"/><itemref idref="c2"/>""",
                """<item id="ncx" href="toc.ncx" media-type="application/x-dtbncx+xml"/>""",
                language = "und",
                spineAttributes = """ page-progression-direction="rtl"""",
            ),
            "OPS/toc.ncx" to ncx,
            "OPS/text/one.xhtml" to chapter("One"),
            "OPS/text/two b.xhtml" to chapter("Two"),
        ))
        val book = EpubBook(file)
        // A blank label falls back to the path; nesting gives the level.
        assertEquals(
            listOf(BookTOCEntry("First", "OPS/text/one.xhtml", null, 0), BookTOCEntry("OPS/text/two b.xhtml", "OPS/text/two b.xhtml", "end", 1)),
            book.toc,
        )
        // The language "und" gives a null language. With it, and with the rtl direction, the book
        // counts as preformatted.
        assertNull(book.language)
        assertTrue(book.isPreformatted)
    }

    @Test
    fun `broken packages are refused`() {
        val noPackage = epub("none.epub", mapOf("OPS/text/one.xhtml" to chapter("One")))
        // There is no container.xml in this package.
        assertFailsWith<EpubBook.EpubException.MissingOpfException> { EpubBook(noPackage) }
        // The only itemref names an unknown id, so the spine is empty.
        val noChapters = epub("empty.epub", mapOf(container, "OPS/package.opf" to opf("""<itemref idref="nowhere"/>""")))
        assertFailsWith<EpubBook.EpubException.NoChaptersException> { EpubBook(noChapters) }
        // The container names OPS/other.opf, which does not exist, even though OPS/package.opf is
        // present.
        val badContainer = epub("bad.epub", mapOf(
            "META-INF/container.xml" to """<container><rootfiles><rootfile full-path="OPS/other.opf"/></rootfiles></container>""",
            "OPS/package.opf" to opf("""<itemref idref="c1"/>"""),
        ))
        assertFailsWith<EpubBook.EpubException.MissingOpfException> { EpubBook(badContainer) }
    }
}
