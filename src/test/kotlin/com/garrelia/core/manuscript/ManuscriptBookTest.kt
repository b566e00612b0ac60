/*
 * Tests the round trip of a Manuscript through an EPUB file and through its editing forms.
 * ManuscriptBook.writeBook stores the chapters as XHTML files together with a manuscript.json
 * entry and the named pictures, and readBook gives back BookData holding the manuscript and the
 * picture bytes; containsManuscript only checks whether a file is such a book. ManuscriptHtml
 * turns one chapter into XHTML and parses it back, and StyledText.Converter maps blocks to
 * editable text and back; the shared blocks list must come out equal from each of these. The
 * editor tests show that ManuscriptEditor creates a chapter when the manuscript has none, and that
 * its updates run on the thread its scope dispatches to.
 */
package com.garrelia.core.manuscript

import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking

class ManuscriptBookTest {
    /**
     * One block of each kind: a level-1 heading, a paragraph mixing plain, bold and italic runs,
     * two numbered items at level 0, and a picture that must be found under the name "map.png" in
     * the pictures map when the book is written.
     */
    private val blocks = listOf(
        Manuscript.Block.Heading(1, listOf(Manuscript.Run("Arrival"))),
        Manuscript.Block.Paragraph(
            listOf(
                Manuscript.Run("It was "),
                Manuscript.Run("cold", bold = true),
                Manuscript.Run(" and "),
                Manuscript.Run("dark", italic = true),
                Manuscript.Run("."),
            ),
        ),
        Manuscript.Block.ListItem(Manuscript.ListKind.numbered, 0, listOf(Manuscript.Run("first"))),
        Manuscript.Block.ListItem(Manuscript.ListKind.numbered, 0, listOf(Manuscript.Run("second"))),
        Manuscript.Block.Picture("map.png"),
    )

    @Test
    fun savesAManuscriptAsEpubAndReadsItBack() {
        // Each file test works in its own temporary directory and deletes it in finally, so a
        // failing assertion still leaves nothing behind.
        val dir = Files.createTempDirectory("notes-manuscript").toFile()
        try {
            // The sample's first chapter gets the shared blocks, then addChapter returns the grown
            // manuscript and the new chapter's id, which the destructuring splits.
            val (grown, second) = Manuscript.createSample("One").let { sample ->
                sample.copy(chapters = listOf(sample.chapters[0].copy(blocks = blocks)))
            }.addChapter("Two")
            // Arbitrary bytes; they only have to come back byte for byte.
            val picture = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 1, 2, 3)
            val file = File(dir, "book.epub")
            // The arguments are the manuscript, pictures by name, title, authors, language tag, a
            // null argument and the target file.
            ManuscriptBook.writeBook(grown, mapOf("map.png" to picture), "A Tale", listOf("Ann Author"), "en", null, file)

            assertTrue(ManuscriptBook.containsManuscript(file))
            ZipFile(file).use { zip ->
                val names = zip.entries().asSequence().map { it.name }.toList()
                // Only the entry's file name is checked, so manuscript.json may sit in any folder
                // of the archive.
                assertTrue(names.any { it.substringAfterLast('/') == "manuscript.json" })
                // Chapter files are named after the chapter ids, so the added chapter is c2 beside
                // the sample's c1.
                assertTrue(names.any { it.endsWith("c1.xhtml") } && names.any { it.endsWith("c2.xhtml") })
            }
            val back = ManuscriptBook.readBook(file)
            assertEquals(listOf("c1", second), back.manuscript.chapters.map { it.id })
            assertEquals(blocks, back.manuscript.chapters[0].blocks)
            // The sample used id 1 and the added chapter took 2, so the next id handed out is 3.
            assertEquals(3, back.manuscript.nextChapter)
            assertContentEquals(picture, back.pictures.getValue("map.png"))
            // No temporary file is left beside the book.
            assertEquals(listOf("book.epub"), dir.list()!!.toList())
        } finally {
            dir.deleteRecursively()
        }
    }

    @Test
    fun aPlainZipIsNotAManuscript() {
        val dir = Files.createTempDirectory("notes-manuscript").toFile()
        try {
            val file = File(dir, "other.zip")
            // A valid zip archive with no manuscript entry, so the rejection comes from the
            // content and not from a broken file.
            java.util.zip.ZipOutputStream(file.outputStream()).use { zip ->
                zip.putNextEntry(java.util.zip.ZipEntry("readme.txt"))
                zip.write("hello".toByteArray())
                zip.closeEntry()
            }
            assertFalse(ManuscriptBook.containsManuscript(file))
            // readBook throws rather than returning an empty book.
            assertFailsWith<NotManuscriptException> { ManuscriptBook.readBook(file) }
            // A file that does not exist gives false instead of an exception.
            assertFalse(ManuscriptBook.containsManuscript(File(dir, "missing.epub")))
        } finally {
            dir.deleteRecursively()
        }
    }

    @Test
    fun chapterXhtmlParsesBackIntoTheSameBlocks() {
        val chapter = Manuscript.Chapter("c1", "Arrival", blocks)
        // Writing and parsing under the same id must keep the title and, per the next check, every
        // block.
        val parsed = ManuscriptHtml.parseChapter(ManuscriptHtml.buildChapterXhtml(chapter, "en"), "c1")
        assertEquals("Arrival", parsed.title)
        // Reading a book back compares parsed forms, so writing and parsing again must change nothing.
        assertEquals(parsed, ManuscriptHtml.parseChapter(ManuscriptHtml.buildChapterXhtml(parsed, "en"), "c1"))
        // Text that is not XHTML at all still gives its lines as paragraphs.
        val fallback = ManuscriptHtml.parseChapter("<p>one<br>two & three</p>", "c9")
        // The bare ampersand and the unclosed br make this text fail as XHTML, and it still comes
        // back only as paragraphs.
        assertTrue(fallback.blocks.all { it is Manuscript.Block.Paragraph })
    }

    @Test
    fun styledTextNumbersListsAndKeepsRunsWhenConvertedBack() {
        // Numbered items turn into "1." and "2." followed by a tab before their text.
        val text = StyledText.Converter.fromBlocks(blocks)
        // List markers are numbered per level and carry no text of their own.
        assertTrue(text.text.contains("1.\tfirst\n2.\tsecond"))
        // The markers must not come back as runs, or the blocks would differ.
        assertEquals(blocks, StyledText.Converter.toBlocks(text))
        // Empty text gives no blocks at all, not one empty paragraph.
        assertEquals(emptyList(), StyledText.Converter.toBlocks(StyledText()))
    }

    @Test
    fun mergeAdjacentJoinsRunsOfTheSameStyleAndDropsEmptyOnes() {
        // The empty run between "a" and "b" is dropped, so they join; the bold run keeps its own
        // style and stays apart.
        assertEquals(
            listOf(Manuscript.Run("ab"), Manuscript.Run("c", bold = true)),
            Manuscript.Run.mergeAdjacent(
                listOf(Manuscript.Run("a"), Manuscript.Run(""), Manuscript.Run("b"), Manuscript.Run("c", bold = true)),
            ),
        )
    }

    @Test
    fun aParagraphInsideAListItemIsTheItemsOwnText() {
        // A ul list gives bulleted items at level 0, and the p inside each li becomes the item's
        // runs instead of a paragraph of its own.
        val parsed = ManuscriptHtml.parseChapter("<html><body><ul><li><p>first</p></li><li><p>second</p></li></ul></body></html>", "c1")
        assertEquals(
            listOf(
                Manuscript.Block.ListItem(Manuscript.ListKind.bulleted, 0, listOf(Manuscript.Run("first"))),
                Manuscript.Block.ListItem(Manuscript.ListKind.bulleted, 0, listOf(Manuscript.Run("second"))),
            ),
            parsed.blocks,
        )
    }

    @Test
    fun anEditorOpensAManuscriptWithNoChapters() {
        // No chapters, with nextChapter at 1.
        val book = ManuscriptBook.BookData(Manuscript(chapters = emptyList(), nextChapter = 1), emptyMap(), emptyMap())
        var saved: Manuscript? = null
        // The save callback takes three values; only the manuscript is kept here.
        val editor = ManuscriptEditor(book, CoroutineScope(Job()), { manuscript, _, _ -> saved = manuscript })
        // The editor makes its first chapter from nextChapter, hence c1.
        assertEquals("c1", editor.getCurrentChapter().id)
        assertEquals("", editor.getTextContent())
        // What is typed there is saved in that chapter.
        editor.applyTextChange("First words", 11, 11, null)
        // Runs the pending save now instead of waiting for its delay.
        editor.saveBlocking()
        assertEquals(listOf("c1"), saved?.chapters?.map { it.id })
        // The saved chapter's XHTML is the proof that the typed text reached the chapter's blocks.
        assertTrue(ManuscriptHtml.buildChapterXhtml(saved!!.chapters.single(), "en").contains("First words"))
    }

    @Test
    fun aDelayedSaveReportsBackOnTheEditorsOwnThread() {
        // A single-thread executor gives one known thread to compare against.
        val executor = Executors.newSingleThreadExecutor()
        // Captures that thread by running a task on it.
        val editorThread = executor.submit<Thread> { Thread.currentThread() }.get()
        val dispatcher = executor.asCoroutineDispatcher()
        try {
            val book = ManuscriptBook.BookData(Manuscript.createSample("One"), emptyMap(), emptyMap())
            val updates = LinkedBlockingQueue<Thread>()
            // The editor is built and driven on the executor's thread.
            runBlocking(dispatcher) {
                // With a delay of 0 the scheduled save runs as soon as the scope's dispatcher gets
                // to it.
                val editor = ManuscriptEditor(book, CoroutineScope(dispatcher), { _, _, _ -> }, saveDelayMillis = 0)
                editor.onUpdate = { updates.add(Thread.currentThread()) }
                editor.renameChapter(editor.getCurrentChapter().id, "Arrival")
            }
            // The rename's own update, then the one of the save it scheduled.
            assertEquals(editorThread, updates.poll(5, TimeUnit.SECONDS))
            // poll waits at most five seconds and returns null on a timeout, which fails the
            // comparison.
            assertEquals(editorThread, updates.poll(5, TimeUnit.SECONDS))
        } finally {
            // Shut down in finally so a failed assertion does not leave the thread running.
            executor.shutdown()
        }
    }
}
