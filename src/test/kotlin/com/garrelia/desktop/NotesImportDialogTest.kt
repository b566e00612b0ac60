/*
 * Drives LibraryController's notes import. A notes file is read into the chooser (deferredReader)
 * and matched to a library book or left unmatched; loadBookNotes then checks it against the book
 * and saveNotes stores it. Each test adds books with random ids and titles, so nothing else in the
 * library matches. cleanUp deletes their notes and the books, clears the chooser state and removes
 * the temporary directory.
 */
package com.garrelia.desktop

import com.garrelia.core.model.BookRecord
import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Notes files read into the notes chooser, matched to a library book and taken in. */
class NotesImportDialogTest {
    private val controller = LibraryController()
    private val dir: File = Files.createTempDirectory("notes-import-dialog").toFile()
    /**
     * Every book added through libraryBook is tracked here so cleanUp can remove it and its notes.
     */
    private val books = mutableListOf<BookRecord>()

    @AfterTest
    fun cleanUp() {
        books.forEach { book ->
            controller.notesFor(book).forEach(controller::deleteNote)
            controller.removeBook(book)
        }
        // Clears the chooser so a leftover deferredReader does not carry into the next test.
        controller.setChooserState(null)
        dir.deleteRecursively()
    }

    /**
     * Makes a local-library book with a random id, adds it to the controller and records it for
     * cleanUp.
     */
    private fun libraryBook(title: String, author: String): BookRecord =
        BookRecord(id = "notes-" + UUID.randomUUID(), title = title, authors = listOf(author), libraryID = "local:")
            .also { controller.addBook(it); books += it }

    /**
     * Writes a Kindle "My Clippings.txt" with two highlights of [title] by Ann Writer. It uses
     * CRLF line ends and puts "==========" after each entry, and the title is what gets matched
     * against library books.
     */
    private fun clippings(title: String): File = File(dir, "My Clippings.txt").apply {
        writeText(
            "$title (Ann Writer)\r\n" +
                "- Your Highlight on page 3 | Location 30-32 | Added on Monday, January 1, 2024 9:00:00 AM\r\n\r\n" +
                "First light on the water.\r\n==========\r\n" +
                "$title (Ann Writer)\r\n" +
                "- Your Highlight on page 9 | Location 90-95 | Added on Monday, January 1, 2024 9:30:00 AM\r\n\r\n" +
                "The boats came home at dusk.\r\n==========\r\n",
        )
    }

    @Test
    fun `a Kindle clippings file goes to the library's book and its notes are taken in once`() = runBlocking {
        // The random suffix keeps the title unique, so only the book added here can match.
        val title = "The Quiet Harbour " + UUID.randomUUID().toString().take(8)
        val book = libraryBook(title, "Ann Writer")
        assertTrue(controller.importHighlightsFile(clippings(title)))
        val entry = controller.deferredReader!!.entries.single()
        assertEquals(book.id, entry.book?.id)

        // loadBookNotes sorts the file's notes against the book. The book holds no file in the
        // notes' format, so both notes land in otherFormat.
        val check = loadBookNotes(controller, entry.file, book)
        // The book holds no file in the notes' format, so they are taken in only when asked for
        // ("Take In Those That Do Not Fit Too").
        assertEquals(2, check.otherFormat.size)
        assertEquals(0, saveNotes(controller, check, book, false).added.size)
        // Passing true also takes in the otherFormat notes: false added none, true adds both.
        assertEquals(2, saveNotes(controller, check, book, true).added.size)
        assertEquals(
            setOf("First light on the water.", "The boats came home at dusk."),
            controller.notesFor(book).map { it.quote }.toSet(),
        )
        // The same notes again bring nothing new.
        val again = saveNotes(controller, check, book, true)
        // Saving the same check again counts no note as added or updated.
        assertEquals(0, again.added.size + again.updated.size)
    }

    @Test
    fun `a Kindle clippings file read for a book goes to that book`() {
        val book = libraryBook("The Lighthouse Keeper " + UUID.randomUUID().toString().take(8), "Bo Reader")
        // The clippings name a different title, yet importFileForBook attaches the entry to the
        // book it was given instead of matching by title.
        assertTrue(importFileForBook(controller, clippings("Another Title " + UUID.randomUUID().toString().take(8)), book))
        assertEquals(book.id, controller.deferredReader!!.entries.single().book?.id)
    }

    @Test
    fun `notes of a book the library lacks wait for a book to be chosen, and a file with none shows nothing`() {
        val markdown = File(dir, "notes.md").apply {
            // Markdown notes whose front matter names a book no library holds.
            writeText("---\ntitle: Nobody Has This ${UUID.randomUUID()}\nauthor: No One\n---\n> A line worth keeping.\n")
        }
        assertTrue(controller.importHighlightsFile(markdown))
        // With no match, the entry's book stays null until the user chooses one.
        assertNull(controller.deferredReader!!.entries.single().book)

        // Cleared before the next import so that deferredReader can be checked for null
        // afterwards.
        controller.setChooserState(null)
        // A CSV with only its header row holds no notes, so importHighlightsFile answers false and
        // opens no chooser.
        val emptyCsv = File(dir, "highlights.csv").apply { writeText("Highlight,Book Title,Book Author,Note,Location,Date\r\n") }
        assertFalse(controller.importHighlightsFile(emptyCsv))
        assertNull(controller.deferredReader)
    }

    @Test
    fun `a zip is read as notes only when it holds highlights and no book`() {
        // Writes a zip whose named entries each hold "{}".
        fun zip(name: String, vararg entries: String): File = File(dir, name).also { file ->
            ZipOutputStream(file.outputStream()).use { out ->
                entries.forEach { out.putNextEntry(ZipEntry(it)); out.write("{}".toByteArray()); out.closeEntry() }
            }
        }
        // Highlights next to non-book files such as a font count as a notes archive. Adding an
        // EPUB makes the zip a book, and a file that is not a zip gives false instead of throwing.
        assertTrue(isNotesArchive(zip("notes.zip", "Dune.calibre_highlights", "fonts/Serif.ttf")))
        assertFalse(isNotesArchive(zip("book.zip", "Dune.calibre_highlights", "Dune.epub")))
        assertFalse(isNotesArchive(File(dir, "broken.zip").apply { writeText("not a zip") }))
    }
}
