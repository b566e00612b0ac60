/*
 * Checks that Continue Reading Aloud resumes from a saved reading place, and that switching
 * language keeps that place. Each test writes a temporary text file, adds it through the
 * controller and saves a place. It then starts reading on the main dispatcher and polls the speech
 * engine every 20 ms, for at most 20 s, until the engine stands on a piece of text. Cleanup stops
 * the reading and deletes the folder of the book's local file.
 */
package com.garrelia.desktop

import com.garrelia.core.reader.ReaderPosition
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

/** Reading aloud goes on where the book was left, and in the language chosen for it. */
class ReadAloudResumeTest {
    private val controller = LibraryController()

    @Test
    fun `Continue Reading Aloud starts at the place left in the chapter, and Read As reads on from there`() = runBlocking {
        // Without espeak-ng the test is skipped, not failed.
        assumeTrue(SpeechEngine.isCommandAvailable("espeak-ng"), "espeak-ng is not installed")
        val text = File.createTempFile("resume", ".txt")
        // Twenty sentences of the form "Sentence number 7 is here.", so a piece's offset shows how
        // far into the chapter reading began.
        val whole = (1..20).joinToString(" ") { "Sentence number $it is here." }
        text.writeText(whole + "\n")
        val record = controller.createRecordFromFile(text)
        text.delete()
        val local = assertNotNull(controller.findLocalFile(record, record.files.single()))
        val tts = controller.readAloud.tts
        try {
            // The book was left three quarters through its only chapter.
            controller.saveReadingPlace(record, ReadingPlace(chapter = 0, fraction = 0.75, scroll = 0.75, at = System.currentTimeMillis()))
            withContext(Dispatchers.Main) { controller.readAloud.beginAtThePage(record, ReaderPosition.WhereStopped) }
            withTimeout(20_000) { while (tts.currentChapter == null) delay(20) }
            val piece = assertNotNull(tts.currentChapter)
            // A place at 0.75 must start past the halfway character; a start at the chapter's
            // beginning, offset 0, would fail here.
            assertTrue(piece.offset > whole.length / 2, piece.text)

            withContext(Dispatchers.Main) { controller.readAloud.readAs(record, "de") }
            // Waits until a piece is current and the engine speaks "de", so the piece from before
            // the switch is not taken as the answer.
            withTimeout(20_000) { while (tts.currentChapter == null || tts.spokenText != "de") delay(20) }
            assertEquals(piece.offset, tts.currentChapter?.offset)
        } finally {
            withContext(Dispatchers.Main) { controller.readAloud.stop() }
            // Drops the language chosen for this book, so it does not stay in the shared
            // preferences for later tests.
            controller.updatePreferences { it.copy(readAloudLanguages = it.readAloudLanguages - record.key) }
            local.parentFile.deleteRecursively()
        }
    }

    @Test
    fun `Continue Reading Aloud starts on the page the book was left at`() = runBlocking {
        assumeTrue(SpeechEngine.isCommandAvailable("espeak-ng"), "espeak-ng is not installed")
        val text = File.createTempFile("page", ".txt")
        // Twelve paragraphs split by blank lines; item 8, counted from 0, is the ninth.
        text.writeText((1..12).joinToString("\n\n") { "Paragraph $it begins here. It goes on." } + "\n")
        val record = controller.createRecordFromFile(text)
        text.delete()
        val local = assertNotNull(controller.findLocalFile(record, record.files.single()))
        val tts = controller.readAloud.tts
        try {
            // The flow reader left the book half through the chapter's pages, on the page its ninth
            // paragraph begins (the page's first block): half the text lies in an earlier paragraph.
            controller.saveReadingPlace(record, ReadingPlace(chapter = 0, item = 8, fraction = 0.5, scroll = 0.5, at = System.currentTimeMillis()))
            withContext(Dispatchers.Main) { controller.readAloud.beginAtThePage(record, ReaderPosition.WhereStopped) }
            withTimeout(20_000) { while (tts.currentChapter == null) delay(20) }
            assertEquals("Paragraph 9 begins here.", tts.currentChapter?.text?.trim())
        } finally {
            withContext(Dispatchers.Main) { controller.readAloud.stop() }
            local.parentFile.deleteRecursively()
        }
    }
}
