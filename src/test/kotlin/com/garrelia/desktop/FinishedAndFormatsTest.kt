/*
 * Checks which of a book's files LibraryController opens, how a reading place saved with a format
 * is found again by pickBestFile, read aloud and sync, and how a finished book's title and authors
 * outlive its removal. Each test writes into shared controller stores (preferences, reading places
 * or the reading log) and undoes the write in a finally block. A failing assertion therefore
 * leaves no preferred format, place or finished mark behind. Most books point at file URIs under
 * /nowhere, since only the choice of file is checked; only the read-aloud test writes real files.
 */
package com.garrelia.desktop

import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.model.ReadingProgress
import com.garrelia.core.reader.ReaderPosition
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** The format a book opens in, an FB2's place as sync reads and writes it, and a finished book remembered after it has left the library. */
class FinishedAndFormatsTest {
    private val controller = LibraryController()

    @Test
    fun `a book opens in the format chosen for it, and in its best one again when the choice is taken back`() {
        // With no preference and no saved place, EPUB is expected to win over PDF. This first
        // assertion fixes the baseline the rest of the test compares against.
        val book = BookRecord(
            id = "formats-test", title = "Two Formats", libraryID = "local:",
            files = listOf(BookFile("EPUB", BookFormat.epub, "file:///nowhere/a.epub"), BookFile("PDF", BookFormat.pdf, "file:///nowhere/a.pdf")),
        )
        assertEquals("EPUB", controller.pickBestFile(book)?.formatName)
        // preferredFormats maps the book's key to a lowercase format name, here pdf, which must
        // override the default choice.
        controller.updatePreferences { it.copy(preferredFormats = it.preferredFormats + (book.key to "pdf")) }
        try {
            assertEquals("PDF", controller.pickBestFile(book)?.formatName)
        } finally {
            // Removing the key, rather than setting it to epub, is how the choice is taken back;
            // the last assertion checks that the default returns.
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
        // The place names the format document, which is the FB2 file's BookFormat, so pickBestFile
        // should follow the place rather than the order of the files list.
        controller.saveReadingPlace(book.key, ReadingPlace(chapter = 3, fraction = 0.72, at = System.currentTimeMillis(), format = "document"))
        try {
            assertEquals("FB2", controller.pickBestFile(book)?.formatName)
        } finally {
            // markUnread is what drops the saved place for the book's key, so the next test starts
            // with no place.
            controller.markUnread(book.key)
        }
    }

    @Test
    fun `a book left in a format that is not its first is read aloud in that format`() = runBlocking<Unit>(Dispatchers.Main) {
        val dir = Files.createTempDirectory("aloud-format").toFile()
        // Each file gets a short text under the temp folder, giving read aloud a real file URI to
        // open, such as t.fb2 for the FB2 entry.
        val files = listOf("EPUB" to BookFormat.epub, "FB2" to BookFormat.document).map { (name, format) ->
            BookFile(name, format, File(dir, "t.${name.lowercase()}").apply { writeText("Tide.") }.toURI().toString())
        }
        val book = BookRecord(id = "aloud-format-test", title = "Tide Tables", libraryID = "local:", files = files)
        controller.saveReadingPlace(book.key, ReadingPlace(chapter = 3, fraction = 0.72, at = System.currentTimeMillis(), format = "document"))
        try {
            controller.readAloud.beginAtThePage(book, ReaderPosition.WhereStopped)
            // A non-null handover for files[1], the FB2, shows that reading began in the saved
            // place's format and not in the EPUB listed first.
            assertNotNull(controller.readAloud.snapshotHandover(book, files[1]))
        } finally {
            // Reading is stopped before the temp files are deleted.
            controller.readAloud.stop()
            controller.markUnread(book.key)
            dir.deleteRecursively()
        }
    }

    @Test
    fun `an FB2's place, kept as the reader keeps it, is found by the format name sync asks with`() {
        val fb2 = BookFile("FB2", BookFormat.fromExtension("fb2"), "file:///nowhere/a.fb2")
        // The place is saved under the BookFormat's name, as the reader keeps it, but looked up
        // below by the file's formatName FB2, as sync asks; both must reach the same place.
        controller.saveReadingPlace("fb2-sync-test", ReadingPlace(chapter = 3, fraction = 0.7, at = 1_000, format = fb2.format?.name))
        try {
            assertEquals(0.7, controller.readingProgress("fb2-sync-test", fb2.formatName)?.fraction)
        } finally {
            controller.markUnread("fb2-sync-test")
        }
    }

    @Test
    fun `a place that came for an FB2 while it was open is taken when it closes, though the reader kept its place as its kind`() {
        val book = BookRecord(id = "fb2-arrival-test", title = "Tide", libraryID = "local:", files = listOf(BookFile("FB2", BookFormat.fromExtension("fb2"), "file:///nowhere/t.fb2")))
        val sync = controller.syncController.progressSync
        controller.saveReadingPlace(book.key, ReadingPlace(chapter = 1, fraction = 0.3, at = 1_000, format = book.files[0].format?.name))
        try {
            // The book is locked as if open, so the FB2 progress queued from another computer is
            // held instead of being written at once.
            sync.lock(book.key)
            sync.queuePending(book.key, "FB2", ReadingProgress(page = 5, scroll = 0.5, fraction = 0.8, updatedAt = 5_000), "Other Computer")
            sync.onBookClosed(book)
            // After closing, the queued fraction 0.8, stamped 5000, replaces the local 0.3 stamped
            // 1000, even though the local place was saved under the kind's name and not FB2.
            assertEquals(0.8, controller.getReadingPlace(book, book.files[0])?.fraction)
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
            // The place is saved and the finished books refreshed while the book is still in the
            // library, so the keepsake is recorded before removal.
            controller.saveReadingPlace(book, ReadingPlace(fraction = 1.0, at = System.currentTimeMillis()))
            controller.refreshFinishedBooks()
        } finally {
            controller.removeBook(book)
            file.parentFile.deleteRecursively()
        }
        // The second try runs after the book and its file are gone, which is the case the test
        // covers; the finally undoes the log, the place and the keepsake.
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
