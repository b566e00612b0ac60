/*
 * Tests for bringing books into the library from chosen files and folders, and for what the
 * library does with them afterwards. Each test notes the ids already in the shared controller,
 * runs BookImporter.scanFiles, and then finds its own books as the ids that are new. The import
 * paths covered are a folder with a metadata.opf, an EPUB, a PDF, a CBZ and a device library.
 * Afterwards it checks the rules the controller keeps: the last format cannot be deleted, and
 * duplicate groups can be hidden and restored. Most tests remove what they added, so later tests
 * start from the same library.
 */
package com.garrelia.desktop

import com.garrelia.core.client.CalibreClientException
import com.garrelia.core.model.BookRecord
import com.garrelia.core.store.DuplicateMatch
import java.io.File
import java.net.URI
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Adding books from a folder, and the rules the library keeps about books once they are in it. */
class LibraryImportTest {
    /**
     * The books and libraries each test adds all go through this controller, so the tests take ids
     * before they import and clean up afterwards.
     */
    private val controller = LibraryController()

    /** A folder of a book, its metadata.opf and a file that is no book, made for the test. */
    private fun bookFolder(title: String, author: String): File {
        // Each call makes a fresh temporary folder, so two calls with the same title give two
        // separate folders. The duplicate test depends on this.
        val folder = Files.createTempDirectory("library-import").toFile()
        File(folder, "story.txt").writeText("Once upon a time.\n")
        // The title and author come from here, not from the name of story.txt. The test expects
        // metadata.opf to be read as metadata and not reported as a file that was not added.
        File(folder, "metadata.opf").writeText(
            """<?xml version="1.0" encoding="utf-8"?>
            |<package xmlns="http://www.idpf.org/2007/opf" version="2.0">
            |  <metadata xmlns:dc="http://purl.org/dc/elements/1.1/">
            |    <dc:title>$title</dc:title>
            |    <dc:creator>$author</dc:creator>
            |  </metadata>
            |</package>
            """.trimMargin(),
        )
        // This file has an extension the importer does not take. The first test expects its name,
        // and only its name, in summary.notAdded.
        File(folder, "shopping.xyz").writeText("bread")
        return folder
    }

    // The guide goes into a new library in the background at the first start; it is not one of the test's books.
    private fun added(before: Set<String>): List<BookRecord> =
        controller.recentBooks.filter { it.id !in before && !it.title.contains("Guide") }

    @Test
    fun `a folder's book is added with its metadata, its file copied and the rest reported`() = runBlocking {
        // The test passes the folder, not the files inside it, so the importer has to look inside
        // the folder itself.
        val folder = bookFolder("A Tale Told Twice", "Ann Writer")
        val before = controller.recentBooks.map { it.id }.toSet()
        val summary = BookImporter.scanFiles(controller, listOf(folder))
        assertEquals(1, summary.booksAdded)
        assertEquals(listOf("shopping.xyz"), summary.notAdded)
        val book = added(before).single()
        assertEquals("A Tale Told Twice", book.title)
        assertEquals(listOf("Ann Writer"), book.authors)
        assertEquals("local:", book.libraryID)
        // The library keeps a copy of its own; the file that was added stays where it was.
        val kept = File(URI(book.files.single().url))
        assertTrue(kept.isFile)
        assertNotEquals(folder, kept.parentFile)
        assertTrue(File(folder, "story.txt").isFile)
        controller.removeBook(book)
    }

    /** An EPUB whose package file (under OEBPS/) names its title, author and cover picture. */
    private fun epubFile(picture: ByteArray): File {
        // The file name differs from the title in the package file, so the title the test checks
        // can only come from the OPF.
        val file = File(Files.createTempDirectory("library-epub").toFile(), "file-name.epub")
        java.util.zip.ZipOutputStream(file.outputStream()).use { zip ->
            fun put(name: String, bytes: ByteArray) { zip.putNextEntry(java.util.zip.ZipEntry(name)); zip.write(bytes); zip.closeEntry() }
            put("mimetype", "application/epub+zip".toByteArray())
            // container.xml points to OEBPS/content.opf. The cover item's href, images/front.jpg,
            // is relative to that folder, which is why the picture is stored at
            // OEBPS/images/front.jpg.
            put("META-INF/container.xml", """<?xml version="1.0"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""".toByteArray())
            put("OEBPS/content.opf", """<?xml version="1.0"?><package xmlns="http://www.idpf.org/2007/opf" version="2.0"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>The Tide Clock</dc:title><dc:creator>Mara Ebb</dc:creator><meta name="cover" content="pic"/></metadata><manifest><item id="pic" href="images/front.jpg" media-type="image/jpeg"/><item id="text" href="text.html" media-type="application/xhtml+xml"/></manifest><spine><itemref idref="text"/></spine></package>""".toByteArray())
            put("OEBPS/text.html", "<html><body><p>Tick.</p></body></html>".toByteArray())
            put("OEBPS/images/front.jpg", picture)
        }
        return file
    }

    @Test
    fun `an EPUB is added with the title, authors and cover its package file names`() = runBlocking {
        // These are arbitrary bytes. The cover is compared byte for byte, so the importer must
        // copy the picture as stored and not re-encode it.
        val picture = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3)
        val before = controller.recentBooks.map { it.id }.toSet()
        BookImporter.scanFiles(controller, listOf(epubFile(picture)))
        val book = added(before).single()
        assertEquals("The Tide Clock", book.title)
        assertEquals(listOf("Mara Ebb"), book.authors)
        assertTrue(File(URI(book.coverURL!!)).readBytes().contentEquals(picture))
        controller.removeBook(book)
    }

    @Test
    fun `a PDF and a comic are added with what the files hold, their first page as cover`() = runBlocking {
        val folder = Files.createTempDirectory("library-own").toFile()
        org.apache.pdfbox.pdmodel.PDDocument().use { pdf ->
            pdf.addPage(org.apache.pdfbox.pdmodel.PDPage())
            pdf.documentInformation.title = "Harbour Notes"
            pdf.documentInformation.author = "Ben Quay"
            pdf.save(File(folder, "harbour.pdf"))
        }
        // Each PNG is 4 by 6 pixels with only pixel (0,0) coloured. The two pages therefore differ
        // in their bytes, so the cover can be matched to exactly one page.
        fun png(rgb: Int) = java.io.ByteArrayOutputStream().also { out ->
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(4, 6, java.awt.image.BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, rgb) }, "png", out)
        }.toByteArray()
        val page1 = png(0x3050A0)
        // The pages are written p2 first and p1 second. The test expects p1 as the cover, so the
        // first page is chosen by its name, not by its position in the archive.
        java.util.zip.ZipOutputStream(File(folder, "comic.cbz").outputStream()).use { zip ->
            for ((name, bytes) in listOf("p2.png" to png(0xA05030), "p1.png" to page1)) { zip.putNextEntry(java.util.zip.ZipEntry(name)); zip.write(bytes); zip.closeEntry() }
        }
        val before = controller.recentBooks.map { it.id }.toSet()
        BookImporter.scanFiles(controller, listOf(folder))
        // Each added book has one file, so its format name ("PDF" or "CBZ") can serve as the key
        // for finding it.
        val books = added(before).associateBy { it.files.single().formatName }
        assertEquals("Harbour Notes", books.getValue("PDF").title)
        assertEquals(listOf("Ben Quay"), books.getValue("PDF").authors)
        // The PDF's first page drawn as a JPEG picture; the comic's first page by name as it is.
        assertEquals(0xD8.toByte(), File(URI(books.getValue("PDF").coverURL!!)).readBytes()[1])
        // The comic carries no metadata, so the test expects its title to be the file name without
        // the extension.
        assertEquals("comic", books.getValue("CBZ").title)
        assertTrue(File(URI(books.getValue("CBZ").coverURL!!)).readBytes().contentEquals(page1))
        books.values.forEach { controller.removeBook(it) }
    }

    @Test
    fun `books added while a device library is chosen belong to it`() = runBlocking {
        val library = LibraryActions.openDeviceLibrary(controller, "Travel")
        // While loadedPath names the device library, imports are expected to go into that library.
        controller.loadedPath = library.localKey
        val before = controller.recentBooks.map { it.id }.toSet()
        try {
            BookImporter.scanFiles(controller, listOf(bookFolder("On the Road Again", "Sam Rover")))
        } finally {
            // This is restored in finally, so the main library is chosen again even if the import
            // throws. Otherwise later tests would add books to the device library.
            controller.loadedPath = "local:"
        }
        val book = added(before).single()
        assertEquals(library.localKey, book.libraryID)
        assertTrue(book in controller.booksInLibrary(library.localKey))
        // An empty key must not list books that belong to a device library.
        assertTrue(book !in controller.booksInLibrary(""))
        LibraryActions.removeDeviceLibrary(controller, library.id)
    }

    @Test
    fun `a book keeps its last format`() = runBlocking {
        val before = controller.recentBooks.map { it.id }.toSet()
        BookImporter.scanFiles(controller, listOf(bookFolder("Only One File", "Una Sola")))
        val book = added(before).single()
        assertFailsWith<CalibreClientException> { controller.deleteFormat(book.files.single(), book) }
        assertEquals(1, controller.recentBooks.first { it.id == book.id }.files.size)
        controller.removeBook(book)
    }

    @Test
    fun `duplicates set aside stay aside until they are shown again`() = runBlocking {
        val before = controller.recentBooks.map { it.id }.toSet()
        BookImporter.scanFiles(controller, listOf(bookFolder("The Same Book", "Twin Author")))
        // This is a second, separate folder with the same title and author. The library is
        // expected to keep both as two books.
        BookImporter.scanFiles(controller, listOf(bookFolder("The Same Book", "Twin Author")))
        val copies = added(before)
        assertEquals(2, copies.size)
        // The third argument is passed as false throughout. The group is found by one of the
        // copies, so any other duplicates in the library do not matter.
        fun group() = selectableEntries(controller, DuplicateMatch.titleAndAuthor, false)
            .firstOrNull { g -> g.books.any { it.id == copies[0].id } }
        val found = group()!!
        assertEquals(copies.map { it.id }.toSet(), found.books.map { it.id }.toSet())
        // Not duplicates: the group is left out from then on.
        ignoreGroup(controller, found)
        assertEquals(null, group())
        clearAll(controller)
        // After clearAll the hidden group comes back with the same id it had before it was
        // ignored.
        assertEquals(found.id, group()?.id)
        // One copy set aside leaves no group of two.
        addBook(controller, copies[1])
        assertEquals(null, group())
        // This clears the set-aside state before the copies are removed, so no ignored group or
        // set-aside book carries over to later tests.
        clearAll(controller)
        copies.forEach { controller.removeBook(it) }
    }
}
