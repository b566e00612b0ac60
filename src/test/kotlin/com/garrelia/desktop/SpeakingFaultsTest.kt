/*
 * Tests that speech which failed is reported, not passed over. ProcessExternalTool is judged by
 * its command's exit code and output. Its stop must also reach an utterance started while an
 * earlier stopped one is still ending. ReadAloudCursor must stop with a status when the chosen
 * voice is not installed, and VoiceSynthesizer must report not done when its player cannot play.
 * Coroutines run on one single-thread executor, which is cancelled and shut down after each test.
 */
package com.garrelia.desktop

import com.garrelia.core.reader.TextSegmenter
import com.garrelia.core.voices.AudioPlayer
import com.garrelia.core.voices.NaturalVoicesCenter
import com.garrelia.core.voices.VoiceCatalog
import com.garrelia.core.voices.VoiceSynthesizer
import com.garrelia.desktop.MediaTestFiles.waitFor
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Reading aloud that could not be heard says so instead of racing on or stopping without a word. */
class SpeakingFaultsTest {
    @TempDir
    lateinit var dir: File

    /**
     * One thread runs all coroutine work in order and is shut down in close.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * SupervisorJob keeps one failing child from cancelling the rest of the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + executor.asCoroutineDispatcher())

    @AfterEach
    fun close() {
        // The scope is cancelled before its executor is shut down.
        scope.cancel()
        executor.shutdownNow()
    }

    @Test
    fun `a speech tool that found no sound device has not spoken, though it exits with 0`() {
        // An exit of 0 with an error line in the output still counts as not spoken. A non-zero
        // exit fails too, and only a silent success passes.
        assertFalse(ProcessExternalTool { _, _, _ -> listOf("sh", "-c", "echo 'error: No such file or directory'") }.speak("Hello", 1f))
        assertFalse(ProcessExternalTool { _, _, _ -> listOf("sh", "-c", "exit 1") }.speak("Hello", 1f))
        assertTrue(ProcessExternalTool { _, _, _ -> listOf("true") }.speak("Hello", 1f))
    }

    @Test
    fun `a stop after a quick skip cuts off the newer utterance too`() {
        // The older utterance takes half a second to end once stopped, by which time the newer one has started.
        val tool = ProcessExternalTool { text, _, _ ->
            if (text == "old") listOf("sh", "-c", "trap 'sleep 0.5; exit 1' TERM; sleep 5 >/dev/null 2>&1 & wait") else listOf("sleep", "5")
        }
        // old is stopped after 300 ms but takes half a second to exit, so new starts while old is
        // still ending. The second stop must end new, which would otherwise sleep 5 seconds,
        // within the 2-second join.
        val old = Thread { tool.speak("old", 1f) }.apply { start() }
        Thread.sleep(300)
        tool.stop()
        val new = Thread { tool.speak("new", 1f) }.apply { start() }
        old.join(3_000)
        tool.stop()
        new.join(2_000)
        assertFalse(new.isAlive)
    }

    @Test
    fun `a natural voice that is not on this computer stops the reading and says so`() {
        val center = NaturalVoicesCenter(File(dir, "voices"), File(dir, "state"), scope)
        // The supplier always yields no voice, together with the reason text.
        val cursor = ReadAloudCursor(scope, center, voiceSupplier = { null to "no voice" })
        cursor.loadChapters(TextSegmenter.segment("A short page to read.", languageCode = "en"), 0, null, 0, "A Book", false, "en")
        // The voice is chosen from the whole catalogue, as the read-aloud bar offers it, and reading goes on.
        cursor.applyVoice(VoiceCatalog.voices.first { it.language == "en" })
        cursor.resume()
        // Waits for the cursor to post a status.
        assertTrue(waitFor { cursor.statusText != null })
        assertEquals("These voices are not on this computer yet.", cursor.statusText)
        assertFalse(cursor.isSpeaking)
    }

    @Test
    fun `a natural voice whose sound could not be played ends the reading as not done`() {
        // A player whose play always returns false, as with no sound device.
        val noDevice = object : AudioPlayer {
            override fun play(audio: FloatArray, sampleRate: Int, isCancelled: () -> Boolean, onProgress: (Int) -> Unit) = false
            override fun stop() {}
        }
        // The synthesis function always returns 2400 zero samples at 24000 Hz, a tenth of a second
        // of silence.
        val speech = VoiceSynthesizer({ _, _, _, _, _ -> FloatArray(2400) to 24000 }, noDevice)
        val done = AtomicReference<Boolean?>(null)
        speech.speak("Hello there.", VoiceCatalog.voices.first { it.language == "en" }) { done.set(it) }
        // The callback reports false within two seconds.
        assertTrue(waitFor(2_000) { done.get() != null })
        assertEquals(false, done.get())
        speech.shutdown()
    }
}
