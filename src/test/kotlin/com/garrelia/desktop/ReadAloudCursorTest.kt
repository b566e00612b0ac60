/*
 * Tests ReadAloudCursor, which reads a page aloud piece by piece, as cut by TextSegmenter. The
 * voice comes from a supplier that returns an engine, or null with a message. The Recording engine
 * makes no sound: it records each text, reports progress offset 4 and can be set to fail. The
 * position supplier gives the clock for sleep timers. Coroutines run on a single-thread executor,
 * and both are shut down after each test. The tests cover order and progress, chapter changes,
 * sleep timers, missing or failing voices, and speed limits.
 */
package com.garrelia.desktop

import com.garrelia.core.reader.SpokenPiece
import com.garrelia.core.reader.TextSegmenter
import com.garrelia.desktop.MediaTestFiles.waitFor
import java.util.Collections
import java.util.concurrent.Executors
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

class ReadAloudCursorTest {
    // One thread, as the window's own dispatcher is.
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others in the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + executor.asCoroutineDispatcher())

    @AfterEach
    fun close() {
        // The scope is cancelled before the executor is shut down, so no coroutine is left waiting
        // on a dead thread.
        scope.cancel()
        executor.shutdownNow()
    }

    /**
     * Three sentences, which TextSegmenter splits into three pieces.
     */
    private val page = "The first sentence is here. A second one follows it. And a third ends the page."

    private fun pieces(): List<SpokenPiece> = TextSegmenter.segment(page, languageCode = "en")

    /** An engine that says nothing, keeping what it was asked to say, and tells where it is. */
    private class Recording(private val fails: Boolean = false) : SpeechEngine {
        val said: MutableList<String> = Collections.synchronizedList(mutableListOf())
        // The two-argument speak passes on to the full form, with no voice and a progress callback
        // that does nothing.
        override fun speak(text: String, speed: Float): Boolean = speak(text, speed, null) {}
        override fun speak(text: String, speed: Float, voice: String?, onProgress: (Int) -> Unit): Boolean {
            said += text
            // The offset 4 is reported before returning, so the cursor's pageIndex can be checked
            // afterwards.
            onProgress(4)
            return !fails
        }
        override fun stop() {}
    }

    /**
     * The voice supplier returns the engine, or null with the message no voice, which the cursor
     * shows as its status text.
     */
    private fun cursor(engine: SpeechEngine?, clock: () -> Long? = { System.currentTimeMillis() }) =
        ReadAloudCursor(scope, positionSupplier = clock, voiceSupplier = { engine to (if (engine == null) "no voice" else null) })

    @Test
    fun `a page is read aloud with the computer's voice, each piece marked as it is spoken`() {
        // The test is skipped where espeak-ng is not installed, because it uses the system voice.
        assumeTrue(SpeechEngine.isCommandAvailable("espeak-ng"), "espeak-ng is not installed")
        val cursor = cursor(SpeechEngine.pickEngine().first)
        val marked = Collections.synchronizedList(mutableListOf<Int>())
        cursor.onChapterStart = { marked += it.offset }
        var finished = false
        cursor.setOnFinished { finished = true }
        val pieces = pieces()
        cursor.loadChapters(pieces, 0, null, 0, "A Book", true, "en")
        // Real speech can take seconds, so this wait is longer than the default.
        assertTrue(waitFor(30_000) { finished })
        // Each piece is marked once, in page order, by its offset in the text.
        assertEquals(pieces.map { it.offset }, marked)
        assertNull(cursor.statusText)
    }

    @Test
    fun `the pieces go to the engine in order, with the place of the words spoken`() {
        val engine = Recording()
        val cursor = cursor(engine)
        var finished = false
        cursor.setOnFinished { finished = true }
        val pieces = pieces()
        // The start index is 1, so reading begins at the second piece.
        cursor.loadChapters(pieces, 1, null, 0, "A Book", true, "en")
        assertTrue(waitFor { finished })
        // Reading starts at the piece asked for.
        assertEquals(pieces.drop(1).map { it.displayText }, engine.said.toList())
        // The page index is 4, which is the offset the engine reported last.
        assertEquals(4, cursor.pageIndex)
        // While reading, the cursor is held in SelectionStore.pinned, and close removes it.
        assertTrue(SelectionStore.pinned.any { it === cursor })
        cursor.close()
        assertFalse(SelectionStore.pinned.any { it === cursor })
    }

    @Test
    fun `a sleep timer at the chapter's end pauses in the next chapter, and a timed one at its time`() {
        val engine = Recording()
        val cursor = cursor(engine)
        var next: Triple<Int, Boolean, Boolean>? = null
        cursor.setOnChapterChange { chapter, fromEnd, speak -> next = Triple(chapter, fromEnd, speak) }
        // Calling skipChapters with nothing loaded turns on the sleep at the chapter's end.
        cursor.skipChapters()
        assertTrue(cursor.sleepsAtChapterEnd())
        // Chapter 3 is loaded, so its end leads to chapter 4.
        cursor.loadChapters(pieces(), 0, null, 3, "A Book", true, "en")
        // The next chapter is opened without speaking.
        assertTrue(waitFor { next != null })
        // Chapter 4 is asked for from its start, without speaking, because the sleep fired.
        assertEquals(Triple(4, false, false), next)
        assertFalse(cursor.isSpeaking)
        // The sleep at the chapter's end is turned off once it has been used.
        assertFalse(cursor.sleepsAtChapterEnd())

        var now = 0L
        val timed = cursor(Recording(), clock = { now })
        timed.startSleepTimer(10)
        // 10 minutes at 60,000 ms per minute, counted from clock 0, ends at 600,000.
        assertEquals(600_000L, timed.resumePosition())
        // The clock is moved to the end time before loading, so the first check after a piece
        // finds the time is up.
        now = 600_000L
        timed.loadChapters(pieces(), 0, null, 0, "A Book", true, "en")
        // The first piece is said; at the next one the time is up.
        assertTrue(waitFor { !timed.isSpeaking && timed.currentChapter != null })
        // Once the timer has fired, there is no longer an end time.
        assertNull(timed.resumePosition())
    }

    @Test
    fun `without a voice, or when the engine fails, reading stops and says why`() {
        val silent = cursor(null)
        silent.loadChapters(pieces(), 0, null, 0, "A Book", true, "en")
        // With no engine, the cursor shows the message from the supplier and does not start.
        assertEquals("no voice", silent.statusText)
        assertFalse(silent.isSpeaking)

        val failing = cursor(Recording(fails = true))
        failing.loadChapters(pieces(), 0, null, 0, "A Book", true, "en")
        // A failing engine sets the status text asynchronously, so the test waits for it.
        assertTrue(waitFor { failing.statusText != null })
        assertFalse(failing.isSpeaking)
    }

    @Test
    fun `going back past the first piece opens the previous chapter at its end, and speed stays in range`() {
        val cursor = cursor(Recording())
        var asked: Triple<Int, Boolean, Boolean>? = null
        cursor.setOnChapterChange { chapter, fromEnd, speak -> asked = Triple(chapter, fromEnd, speak) }
        // Chapter 2 is loaded with speaking off, so the move back is what asks to speak.
        cursor.loadChapters(pieces(), 0, null, 2, "A Book", false, "en")
        cursor.moveSentence(-1)
        // Moving back from piece 0 asks for chapter 1, opened at its end, with speaking on.
        assertEquals(Triple(1, true, true), asked)
        cursor.changeSpeed(4f)
        // Speed is limited to the range 0.5 to 3, so 4 becomes 3 and 0.1 becomes 0.5.
        assertEquals(3f, cursor.speed)
        cursor.changeSpeed(0.1f)
        assertEquals(0.5f, cursor.speed)
        assertNotNull(cursor.currentChapter)
    }
}
