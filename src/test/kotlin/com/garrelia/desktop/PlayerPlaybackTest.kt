/*
 * Tests PlayerState on generated audio files: chapter marks and sleeping at a chapter end, speed,
 * going on through a playlist, repeating a track, inserting tracks, formatting times, and reading
 * durations. Each playing test starts the player, waits with waitFor for asynchronous state, and
 * calls stopAndJoin in a finally block so no playback thread outlives the test.
 */
package com.garrelia.desktop

import com.garrelia.core.media.PlaybackRepeat
import com.garrelia.desktop.MediaTestFiles.waitFor
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PlayerPlaybackTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `an audiobook plays its chapters, steps to the next one and sleeps at the chapter's end`() {
        // A 4-second file with marks at 0 and 2 has two chapters of 2 seconds each.
        val book = MediaTestFiles.mp3WithChapters(File(dir, "book.mp3"), 4.0, listOf("One" to 0.0, "Two" to 2.0))
        val player = PlayerState()
        player.start(listOf(PlayerState.Track(book, "Book")), 0, 0.0)
        try {
            assertTrue(waitFor { player.isActive })
            assertEquals(listOf("One", "Two"), player.markers.map { it.title })
            // The duration is read from the file, so a 0.2-second tolerance covers how the encoder
            // pads the end.
            assertEquals(4.0, player.duration, 0.2)
            player.play()
            assertTrue(waitFor { player.isRunning && player.position > 0.2 })
            // Where there is no sound device the wall clock times the playing, not the decoder.
            assertTrue(player.position < 2.0)
            // Stepping forward from chapter One moves to chapter Two, at index 1.
            player.stepForward()
            assertTrue(waitFor { player.activeMarker == 1 })
            player.seekTo(0.5)
            // A seek back to 0.5 puts playback in chapter One again, so the chapter end is 2.0.
            assertTrue(waitFor { player.time in 0.5..1.5 })
            player.applyTimeTarget()
            assertTrue(waitFor { !player.isRunning })
            // Once the sleep has fired, the player keeps no playback state.
            assertNull(player.playbackState)
            // Playback stops at the end of chapter One, about 2.0 seconds in.
            assertTrue(player.position in 1.8..2.4, "stopped at ${player.position}")
        } finally {
            player.stopAndJoin()
        }
    }

    @Test
    fun `twice the speed plays the track in half the time`() {
        val file = MediaTestFiles.tone(File(dir, "tone.m4a"), 3.0)
        val player = PlayerState()
        player.start(listOf(PlayerState.Track(file, "Tone")), 0, 0.0)
        try {
            assertTrue(waitFor { player.isActive })
            // The speed is set before playing, so the whole measured span runs at twice the speed.
            player.changeSpeed(2f)
            val started = System.nanoTime()
            player.play()
            assertTrue(waitFor { player.position >= 2.0 })
            val wall = (System.nanoTime() - started) / 1e9
            // At speed 2, 2 seconds of audio should take about 1 second of wall time; 1.8 leaves
            // margin for startup.
            assertTrue(wall < 1.8, "2 s of sound took $wall s")
        } finally {
            player.stopAndJoin()
        }
    }

    @Test
    fun `the playlist goes on to the next track and reports its end, repeating a chapter when asked`() {
        val first = MediaTestFiles.tone(File(dir, "a.m4a"), 0.6)
        // The second tone uses a different frequency, so the two files differ.
        val second = MediaTestFiles.tone(File(dir, "b.m4a"), 0.6, frequency = 660.0)
        val player = PlayerState()
        var finished: Boolean? = null
        // The callback receives a failed flag, so false means the playlist finished normally.
        player.onPlaylistFinished = { failed -> finished = failed }
        player.start(listOf(PlayerState.Track(first, "A"), PlayerState.Track(second, "B")), 0, 0.0)
        try {
            player.play()
            assertTrue(waitFor { player.trackIndex == 1 })
            assertTrue(waitFor { finished != null })
            assertEquals(false, finished)
        } finally {
            player.stopAndJoin()
        }

        val again = PlayerState()
        // With repeat one, the end of track A restarts A instead of moving to track B.
        again.repeatMode = PlaybackRepeat.one
        again.start(listOf(PlayerState.Track(first, "A"), PlayerState.Track(second, "B")), 0, 0.0)
        try {
            again.play()
            // Repeating the track, the player comes back to its start instead of moving on.
            assertTrue(waitFor { again.position > 0.4 })
            // Sleeping 900 ms after 0.4 seconds goes well past the 0.6-second track end, so
            // without repeat the index would have moved to 1.
            Thread.sleep(900)
            assertEquals(0, again.trackIndex)
            assertTrue(again.isRunning)
        } finally {
            again.stopAndJoin()
        }
    }

    @Test
    fun `appended tracks keep the book's own track numbers for its saved place`() {
        val file = MediaTestFiles.tone(File(dir, "c.m4a"), 0.3)
        val player = PlayerState()
        // Tracks are assigned directly, without start, so no audio is played and the playing index
        // stays 0.
        player.tracks = listOf(PlayerState.Track(file, "1"), PlayerState.Track(file, "2"))
        player.appendTracks(listOf(PlayerState.Track(file, "x")), addToEnd = true)
        // Inserted right after the playing track, flagged as added.
        assertEquals(listOf("1", "x", "2"), player.tracks.map { it.title })
        assertEquals(listOf(false, true, false), player.tracks.map { it.added })
        // Two tracks follow the playing one, x and 2.
        assertEquals(2, player.countRemaining())
        // Added tracks are not counted, so the playing track 1 is still index 0 among the book's
        // own tracks.
        assertEquals(0, player.findTrackIndex())
        // With addToEnd false, the track goes after all the others.
        player.appendTracks(listOf(PlayerState.Track(file, "y")), addToEnd = false)
        assertEquals("y", player.tracks.last().title)
    }

    @Test
    fun `times are written the player's way and a file that is not media has no length`() {
        // NaN, which has no length, is shown as 0:00.
        assertEquals("0:00", PlayerState.formatTime(Double.NaN))
        assertEquals("2:05", PlayerState.formatTime(125.0))
        // 3599.6 seconds rounds to 3600, so the hours field appears: 1:00:00.
        assertEquals("1:00:00", PlayerState.formatTime(3599.6))
        val text = File(dir, "notes.txt").apply { writeText("not a sound") }
        // A file that cannot be read as media gives a duration of 0.0 rather than an error.
        assertEquals(0.0, PlayerState.getDurationSeconds(text))
        assertFalse(PlayerState().isActive)
    }
}
