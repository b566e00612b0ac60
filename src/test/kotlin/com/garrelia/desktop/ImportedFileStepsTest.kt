/*
 * Checks which steps Imported Files offers for each kind of file, and how a scan asks about a
 * picture beside a book and about a zip of tracks. labels turns a file into the step labels
 * ImportActions builds for a list of library names. zip packs existing files into archives in the
 * temp folder. The two scan tests start scanFiles in async, poll the controller until a question
 * appears, answer it, then await the scan's count of books added.
 */
package com.garrelia.desktop

import com.garrelia.core.archive.ImportActions
import com.garrelia.core.export.PictureAnswer
import com.garrelia.core.media.ImportDetector
import com.garrelia.core.media.MediaKind2
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Imported Files: what each file is offered, and the questions an import puts about pictures and sound archives. */
class ImportedFileStepsTest {
    private val controller = LibraryController()
    private val folder = Files.createTempDirectory("imported-steps").toFile()

    private fun zip(name: String, vararg entries: Pair<String, File>): File = File(folder, name).also { file ->
        ZipOutputStream(file.outputStream()).use { zip -> for ((path, content) in entries) { zip.putNextEntry(ZipEntry(path)); zip.write(content.readBytes()); zip.closeEntry() } }
    }

    /**
     * importUse classifies the file and stepsFor builds steps for the number of libraries, with
     * upload left out. stepLabel then names each step, using the library names where a step needs
     * them.
     */
    private fun labels(file: File, libraries: List<String> = listOf("Local Library")) =
        ImportActions.stepsFor(BookImporter.importUse(file), libraries.size, includeUpload = false).map { ImportActions.stepLabel(it, libraries, false) }

    @Test
    fun `each imported file is offered what fits it`() {
        // Three short sound files, 01.mp3 to 03.mp3, made by MediaTestFiles.tone.
        val tones = (1..3).map { MediaTestFiles.tone(File(folder, "0$it.mp3"), 0.3) }
        // The font, theme, clippings and subtitle files are never written; only their names are
        // passed.
        assertEquals("Install the Font", labels(File(folder, "Andika.ttf")).first())
        assertEquals("Open the Theme…", labels(File(folder, "Evening.crtheme")).first())
        assertEquals("Bring In the Notes…", labels(File(folder, "My Clippings.txt")).first())
        assertEquals("Add as Subtitles to a Film…", labels(File(folder, "Metropolis.srt")).first())
        // Two libraries give one Add as a New Book step for each, named in brackets.
        assertEquals(listOf("Add as a New Book (Local Library)", "Add as a New Book (Travel)", "Add as a Format of a Book…", "Share…", "Rename…", "Delete"),
            labels(File(folder, "Tale.epub"), listOf("Local Library", "Travel")))
        // A zip of tracks is looked into; one sound file is tracks too.
        assertEquals(listOf("Add as a New Audiobook (3 Tracks)", "Add as a New Album (3 Tracks)", "Add to a Book You Have…", "Add as Music…"),
            labels(zip("Goldberg.zip", *tones.map { it.name to it }.toTypedArray())).take(4))
        assertEquals("Add as a New Audiobook", labels(tones[0]).first())
        // A folder of a book and its metadata.opf is one whole book.
        val opf = File(folder, "metadata.opf").apply { writeText("<package/>") }
        // The epub entry holds the opf's bytes, so what the label rests on is a metadata.opf
        // beside an .epub in one folder.
        assertEquals("Add the Whole Book to the Library", labels(zip("whole.zip", "b/metadata.opf" to opf, "b/b.epub" to opf)).first())
    }

    @Test
    fun `a loose picture beside a book is asked about, and the answer is taken`() = runBlocking<Unit> {
        val book = File(folder, "picture-book").apply { mkdirs() }
        File(book, "harbour.txt").writeText("Boats.\n")
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(4, 6, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", File(book, "map.png"))
        val before = controller.recentBooks.map { it.id }.toSet()
        // async runs on runBlocking's single thread; delay in the polling loop suspends the test
        // so the scan can run.
        val scan = async { BookImporter.scanFiles(controller, listOf(book)) }
        while (controller.readingState == null) delay(20)
        val asked = controller.readingState!!
        // The one picture beside the one book is guessed to be its cover; the reader leaves it out instead.
        assertEquals(PictureAnswer.CoverOf(0), asked.store.questions.single().guess)
        // The answer maps each asked book to a choice, and LeftOut overrides the cover guess.
        asked.onChange(mapOf(asked.store.questions.single().book to PictureAnswer.LeftOut))
        assertEquals(1, scan.await().booksAdded)
        // Once answered, the question state is cleared from the controller.
        assertNull(controller.readingState)
        val added = controller.recentBooks.single { it.id !in before && !it.title.contains("Guide") }
        // The title comes from harbour.txt without its extension, and no cover is set because the
        // picture was left out.
        assertEquals("harbour", added.title)
        assertNull(added.coverURL)
        controller.removeBook(added)
    }

    @Test
    fun `a zip of tracks is asked about, and added as the kind chosen`() = runBlocking<Unit> {
        // The track tags number the two tones 1 and 2.
        val tones = (1..2).map { MediaTestFiles.tone(File(folder, "t$it.mp3"), 0.3, tags = mapOf("track" to "$it")) }
        val archive = zip("Night Songs.zip", *tones.map { it.name to it }.toTypedArray())
        val before = controller.recentBooks.map { it.id }.toSet()
        val scan = async { BookImporter.scanFiles(controller, listOf(archive)) }
        while (controller.deferredTask == null) delay(20)
        assertEquals("Night Songs", controller.deferredTask!!.title)
        assertEquals(2, controller.deferredTask!!.trackCount)
        // Answering album lets the waiting scan resume.
        controller.deferredTask!!.answer(ImportDetector.MediaKind.album)
        assertEquals(1, scan.await().booksAdded)
        val album = controller.recentBooks.single { it.id !in before && !it.title.contains("Guide") }
        assertEquals(MediaKind2.album, album.media?.kind)
        // Two files, one for each track in the zip.
        assertEquals(2, album.files.size)
        controller.removeBook(album)
        // Cancelled, nothing is added.
        val again = async { BookImporter.scanFiles(controller, listOf(archive)) }
        while (controller.deferredTask == null) delay(20)
        controller.deferredTask!!.answer(null)
        // The second scan waits for the same question; a null answer cancels it, so no book is
        // added.
        assertEquals(0, again.await().booksAdded)
        assertTrue(controller.recentBooks.none { it.id !in before && !it.title.contains("Guide") })
    }
}
