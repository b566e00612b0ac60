/*
 * Checks how SubtitleController finds a subtitle file lying beside a film, times its cues, clamps
 * the offset, and keeps each film's choice in the kept folder for the next controller. Every
 * controller here runs on one scope backed by a single-thread executor, so subtitle loads run one
 * after another on that thread. Loads are asynchronous, so the tests poll hasSubtitles with
 * waitFor before reading cues. The last test blocks that thread on purpose to show that a pick
 * made before the film changes is dropped.
 */
package com.garrelia.desktop

import com.garrelia.core.media.FilmSubtitles
import com.garrelia.desktop.MediaTestFiles.waitFor
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SubtitleChoiceTest {
    @TempDir
    lateinit var dir: File

    /**
     * There is only one thread, so a load queued behind another task waits for that task to
     * finish; the third test depends on this.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * SupervisorJob keeps one failed load from cancelling the other coroutines in the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + executor.asCoroutineDispatcher())

    @AfterEach
    fun close() {
        // Cancels any pending loads first, then stops the thread they were dispatched to.
        scope.cancel()
        executor.shutdownNow()
    }

    @Test
    fun `a film's subtitle file is offered, shown at its times, shifted, and picked again next time`() = runBlocking {
        val films = File(dir, "films").apply { mkdirs() }
        val film = MediaTestFiles.film(File(films, "Trip.mp4"), 1.0)
        // Cue 1 runs from 1 to 3 s and cue 2 from 4 to 5 s, which leaves a gap from 3 to 4 s.
        File(films, "Trip.en.srt").writeText("1\n00:00:01,000 --> 00:00:03,000\nHello there\n\n2\n00:00:04,000 --> 00:00:05,000\nBye\n")
        val kept = File(dir, "subtitles")

        val subtitles = SubtitleController(kept, scope)
        subtitles.switchFile(film)
        // The film has no text streams of its own, so the file beside it is the one choice.
        val source = subtitles.sources.single()
        subtitles.selectSource(source)
        assertTrue(waitFor { subtitles.hasSubtitles })
        assertEquals("Hello there", subtitles.cueAt(2.0))
        // 3.5 s falls in the gap between the two cues.
        assertNull(subtitles.cueAt(3.5))
        subtitles.adjustOffset(1.0)
        // A +1 s shift moves cue 1 to 2–4 s, so 3.5 s now falls inside it.
        assertEquals("Hello there", subtitles.cueAt(3.5))
        // The shift stays within the range the timing panel offers.
        subtitles.adjustOffset(99.0)
        // 1 + 99 would give 100, but the offset is held at 10.
        assertEquals(10.0, subtitles.offset)

        // A fresh controller on the same kept folder should restore both the chosen file and the
        // offset.
        val again = SubtitleController(kept, scope)
        again.switchFile(film)
        assertTrue(waitFor { again.hasSubtitles })
        assertEquals(10.0, again.offset)
        // With the 10 s offset, "Bye" moves from 4–5 s to 14–15 s.
        assertEquals("Bye", again.cueAt(14.5))
    }

    @Test
    fun `subtitles turned off stay off for that film`() = runBlocking {
        val film = MediaTestFiles.film(File(dir, "Quiet.mp4"), 1.0)
        File(dir, "Quiet.srt").writeText("1\n00:00:00,000 --> 00:00:02,000\nShh\n")
        val kept = File(dir, "subtitles")
        val subtitles = SubtitleController(kept, scope)
        subtitles.switchFile(film)
        subtitles.selectSource(subtitles.sources.single())
        assertTrue(waitFor { subtitles.hasSubtitles })
        // A null source turns subtitles off, and that choice is kept for the film.
        subtitles.selectSource(null)
        assertNull(subtitles.cueAt(1.0))

        val again = SubtitleController(kept, scope)
        again.switchFile(film)
        // There is no state to wait for when nothing loads, so a fixed pause gives any restore a
        // chance to run before the check.
        Thread.sleep(300)
        assertNull(again.subtitleContent)
    }

    @Test
    fun `a pick still loading when another film opens is neither shown nor kept for that film`() = runBlocking {
        val first = MediaTestFiles.film(File(File(dir, "a").apply { mkdirs() }, "One.mp4"), 1.0)
        File(first.parentFile, "One.srt").writeText("1\n00:00:00,000 --> 00:00:02,000\nFirst\n")
        val second = MediaTestFiles.film(File(File(dir, "b").apply { mkdirs() }, "Two.mp4"), 1.0)
        val kept = File(dir, "subtitles")
        val subtitles = SubtitleController(kept, scope)
        subtitles.switchFile(first)
        // The pick's load waits until the second film is open.
        val held = CountDownLatch(1)
        // This task holds the only executor thread until the latch opens.
        executor.execute { held.await() }
        subtitles.selectSource(subtitles.sources.single())
        subtitles.switchFile(second)
        held.countDown()
        // Releases the thread, then gives the queued load time to finish before the checks.
        Thread.sleep(300)
        assertNull(subtitles.subtitleContent)
        // The choice recorded for the second film should name no source.
        assertNull(FilmSubtitles(kept).getChoice(second.name).source)
    }
}
