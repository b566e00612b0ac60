/*
 * Checks the read-along controller when playback ends and when a batch of recordings is started. A
 * fake Player follows the PlaybackControl contract, where pause() toggles playback, and counts
 * each toggle. Books is a ReadingRepository that always offers that player as the current session
 * and gives empty or null answers otherwise. One test runs ActivityPoller on a background scope
 * and makes the player reach its end. It then checks that nothing toggles the player back on. The
 * other starts a batch and waits for ReadAlongCenter.ready to turn false.
 */
package com.garrelia.core.media

import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.model.ReadingProgress
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/** The audiobook followed by the reader stops at the end of its last track. */
class ReadAlongEndTest {
    /** A player whose pause() is the play/pause toggle, as the app's is. */
    private class Player : PlaybackControl {
        /**
         * isFinished reads this flag, so setting it to false is what the test treats as the player
         * stopping at its end.
         */
        @Volatile var running = true
        /**
         * Counts calls to pause(); any call made after playback stops would start it again.
         */
        @Volatile var toggles = 0
        override val isPlaying = true
        /**
         * Returns running unchanged.
         */
        override val isFinished get() = running
        override val chapterIndex = 3
        override val segmentIndex = 2
        /**
         * Starts halfway through the 20 s track; the test later moves it to the end.
         */
        override var position = 10.0
        override val duration = 20.0
        /**
         * A toggle, so a single stray call flips a stopped player back to running.
         */
        override fun pause() {
            toggles++
            running = !running
        }
        override fun seek(time: Double) {}
        override suspend fun seekTo(index: Int, immediate: Boolean) {}
    }

    private class Books(val player: Player) : ReadingRepository {
        private val audio = BookRecord(id = "audio", title = "Tide", libraryID = "local:")
        /**
         * Every request for the current session gets the audio record with the shared player.
         */
        override val currentSession: Pair<BookRecord, PlaybackControl> get() = audio to player
        override fun getLastOpenedTime(record: BookRecord): Long? = null
        override fun getProgress(record: BookRecord, format: BookFile) = ReadingProgress()
        override fun getDurationMillis(record: BookRecord): Long? = null
        override fun findAudioFile(record: BookRecord): Pair<BookFile, File>? = null
        override fun listBookFiles(record: BookRecord): List<Pair<BookRecord, BookFile>> = emptyList()
        override fun listSpots(record: BookRecord, file: BookFile): List<RecordingTrack> = emptyList()
        override fun openSession(pairing: BookPairing): PageTextCache? = null
        override suspend fun buildSections(record: BookRecord, file: BookFile, segments: List<RecordingTrack>) = emptyList<AudiobookSync.AudioSection>()
        override fun reset() {}
        override suspend fun syncToSpot(record: BookRecord, file: BookFile, spot: AudioSpot?): PlaybackControl? = null
    }

    @Test
    fun `a player that stopped at the end of the last track is not started again`() = runBlocking {
        val player = Player()
        // SupervisorJob keeps one failing child from cancelling the others on this scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val center = ReadAlongCenter(Books(player), scope, null)
        // The loop runs on the shared scope, not in runBlocking, so it has to be cancelled by
        // hand.
        val poll = scope.launch { ActivityPoller(player, center).runActivityLoop(this) }
        // Gives the poller time to see the player running before it stops.
        delay(400)
        // The last track plays out to its end and the player stops there.
        player.position = 20.0
        player.running = false
        // Gives the poller a full second to react to the stop.
        delay(1_000)
        // No toggle means the stopped player was never restarted.
        assertEquals(0, player.toggles)
        assertEquals(false, player.running)
        // Stops the loop and the scope so no background work outlives the test.
        poll.cancel()
        scope.cancel()
    }

    @Test
    fun `a batch of recordings stops being busy once it hands off to the chosen one`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val center = ReadAlongCenter(Books(Player()), scope, null)
        val text = BookRecord(id = "text", title = "Tide", libraryID = "local:")
        val parts = listOf(1, 2).map {
            BookRecord(id = "audio$it", title = "Tide, Part $it", libraryID = "local:") to
                BookFile("MP3", BookFormat.audio, "file:/tmp/tide$it.mp3")
        }
        // Two audio parts are paired with one EPUB, starting at fraction 0 of chapter 0.
        center.startBatch(parts, text, BookFile("EPUB", BookFormat.epub, "file:/tmp/tide.epub"), File("tide.epub"), ReadPosition.FractionPosition(0, 0.0))
        // Checks every 20 ms for up to 5 s; if the time runs out the loop just ends, and the next
        // assertion reports it.
        withTimeoutOrNull(5_000) { while (center.ready.value) delay(20) }
        assertEquals(false, center.ready.value)
        scope.cancel()
    }
}
