package com.garrelia.desktop

import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

/** The format a book opens in, and a finished book remembered after it has left the library. */
class FinishedAndFormatsTest {
    private val controller = LibraryController()

    @Test
    fun `a book opens in the format chosen for it, and in its best one again when the choice is taken back`() {
        val book = BookRecord(
            id = "formats-test", title = "Two Formats", libraryID = "local:",
            files = listOf(BookFile("EPUB", BookFormat.epub, "file:///nowhere/a.epub"), BookFile("PDF", BookFormat.pdf, "file:///nowhere/a.pdf")),
        )
        assertEquals("EPUB", controller.pickBestFile(book)?.formatName)
        controller.updatePreferences { it.copy(preferredFormats = it.preferredFormats + (book.key to "pdf")) }
        try {
            assertEquals("PDF", controller.pickBestFile(book)?.formatName)
        } finally {
            controller.updatePreferences { it.copy(preferredFormats = it.preferredFormats - book.key) }
        }
        assertEquals("EPUB", controller.pickBestFile(book)?.formatName)
    }

    @Test
    fun `a book left in a format that is not its first opens in that format`() {
        val book = BookRecord(
            id = "left-format-test", title = "Tide Tables", libraryID = "local:",
            files = listOf(BookFile("EPUB", BookFormat.epub, "file:///nowhere/t.epub"), BookFile("FB2", BookFormat.document, "file:///nowhere/t.fb2")),
        )
        controller.saveReadingPlace(book.key, ReadingPlace(chapter = 3, fraction = 0.72, at = System.currentTimeMillis(), format = "document"))
        try {
            assertEquals("FB2", controller.pickBestFile(book)?.formatName)
        } finally {
            controller.markUnread(book.key)
        }
    }

    @Test
    fun `a book read to the end is kept by title and authors for Year in Review once it is deleted`() {
        val file = File(Files.createTempDirectory("finished").toFile(), "Last Light.txt").apply { writeText("The end.\n") }
        val book = controller.createRecordFromFile(file).copy(title = "Last Light", authors = listOf("Ann Keeper"))
        controller.addBook(book)
        try {
            controller.saveReadingPlace(book, ReadingPlace(fraction = 1.0, at = System.currentTimeMillis()))
            controller.refreshFinishedBooks()
        } finally {
            controller.removeBook(book)
            file.parentFile.deleteRecursively()
        }
        try {
            val kept = controller.preferences.finishedKeepsakes[book.key]
            assertEquals("Last Light" to listOf("Ann Keeper"), kept?.title to kept?.authors)
            assertEquals(true, controller.readingLog.isFinished(book.key))
        } finally {
            controller.updateReadingLog { it.unmarkFinished(book.key) }
            controller.markUnread(book.key)
            controller.updatePreferences { it.copy(finishedKeepsakes = it.finishedKeepsakes - book.key) }
        }
    }
}
