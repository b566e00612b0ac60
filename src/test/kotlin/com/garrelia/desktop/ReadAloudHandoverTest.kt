package com.garrelia.desktop

import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

/** A reader closing while it reads aloud hands its place to the floating read-aloud bar, and gets it back. */
class ReadAloudHandoverTest {
    private val controller = LibraryController()

    @Test
    fun `a closing reader's place goes on in the read-aloud bar and comes back to the reader`() = runBlocking {
        assumeTrue(SpeechEngine.isCommandAvailable("espeak-ng"), "espeak-ng is not installed")
        val text = File.createTempFile("handover", ".txt")
        text.writeText("The first sentence is here. A second one follows it. And a third ends the page.\n")
        val record = controller.createRecordFromFile(text)
        text.delete()
        val file = record.files.single()
        val local = assertNotNull(controller.findLocalFile(record, file))
        try {
            val tts = controller.readAloud.tts
            // Offset 33 is inside the second sentence; the reader's cursor was paused and was to sleep at the chapter's end.
            withContext(Dispatchers.Main) {
                controller.playbackQueue.add(book = record, file = file, format = local, chapter = 0, offset = 33, contentId = false, piece = null, mode = true)
            }
            assertTrue(controller.isReadAloudActive)
            withTimeout(20_000) { while (tts.currentChapter == null) delay(20) }
            val piece = assertNotNull(tts.currentChapter)
            assertTrue(33 in piece.offset until piece.end, "the bar stands on the piece holding the reader's place")
            assertFalse(tts.isSpeaking)
            assertTrue(tts.sleepAtChapterEnd)

            // Another file of the book is not the one being read: nothing is handed back.
            assertNull(withContext(Dispatchers.Main) { controller.playbackQueue.snapshotHandover(record, file.copy(url = "file:/elsewhere.txt")) })
            val back = assertNotNull(withContext(Dispatchers.Main) { controller.playbackQueue.snapshotHandover(record, file) })
            assertEquals(0, back.chapter)
            assertEquals(piece.offset, back.offset)
            assertFalse(back.isPlaying)
            assertNull(back.sleepsAt)
            assertTrue(back.isSleepsAtChapterEnd)
            // Taken back, the reading in the bar stops, and it is handed back once only.
            assertFalse(controller.isReadAloudActive)
            assertNull(withContext(Dispatchers.Main) { controller.playbackQueue.snapshotHandover(record, file) })
        } finally {
            local.parentFile.deleteRecursively()
        }
    }
}
