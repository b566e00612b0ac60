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
    private val controller = LibraryController()

    /** A folder of a book, its metadata.opf and a file that is no book, made for the test. */
    private fun bookFolder(title: String, author: String): File {
        val folder = Files.createTempDirectory("library-import").toFile()
        File(folder, "story.txt").writeText("Once upon a time.\n")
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
        File(folder, "shopping.xyz").writeText("bread")
        return folder
    }

    private fun added(before: Set<String>): List<BookRecord> = controller.recentBooks.filter { it.id !in before }

    @Test
    fun `a folder's book is added with its metadata, its file copied and the rest reported`() = runBlocking {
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

    @Test
    fun `books added while a device library is chosen belong to it`() = runBlocking {
        val library = LibraryActions.openDeviceLibrary(controller, "Travel")
        controller.loadedPath = library.localKey
        val before = controller.recentBooks.map { it.id }.toSet()
        try {
            BookImporter.scanFiles(controller, listOf(bookFolder("On the Road Again", "Sam Rover")))
        } finally {
            controller.loadedPath = "local:"
        }
        val book = added(before).single()
        assertEquals(library.localKey, book.libraryID)
        assertTrue(book in controller.booksInLibrary(library.localKey))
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
        BookImporter.scanFiles(controller, listOf(bookFolder("The Same Book", "Twin Author")))
        val copies = added(before)
        assertEquals(2, copies.size)
        fun group() = selectableEntries(controller, DuplicateMatch.titleAndAuthor, false)
            .firstOrNull { g -> g.books.any { it.id == copies[0].id } }
        val found = group()!!
        assertEquals(copies.map { it.id }.toSet(), found.books.map { it.id }.toSet())
        // Not duplicates: the group is left out from then on.
        ignoreGroup(controller, found)
        assertEquals(null, group())
        clearAll(controller)
        assertEquals(found.id, group()?.id)
        // One copy set aside leaves no group of two.
        addBook(controller, copies[1])
        assertEquals(null, group())
        clearAll(controller)
        copies.forEach { controller.removeBook(it) }
    }
}
