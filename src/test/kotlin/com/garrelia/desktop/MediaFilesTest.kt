/*
 * Tests how media files are read and grouped for import. The core scanner builds plans from
 * folders, using the desktop reader to read each file. The desktop MediaScanner reads single files
 * and gathers one book's files into a single plan. The last test writes a voice note with
 * AudioRecording and reads its length and loudness levels back. All files are generated in a
 * temporary folder by MediaTestFiles.
 */
package com.garrelia.desktop

import com.garrelia.core.media.MediaKind2
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import com.garrelia.core.media.MediaScanner as FolderScanner

/**
 * The core MediaScanner is imported as FolderScanner, so the desktop MediaScanner keeps its plain
 * name in the same file.
 */
class MediaFilesTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `a folder of songs is taken as an album and a film beside it as a movie`() {
        val folder = File(dir, "Import").apply { mkdirs() }
        for ((n, title) in listOf("Tide", "Shore").withIndex()) {
            // This writes "01 Tide.m4a" and "02 Shore.m4a", half a second each at 300 and 400,
            // with tags that put both on the album "Sea" by "Band".
            MediaTestFiles.tone(
                File(folder, "0${n + 1} $title.m4a"), 0.5, 300.0 + n * 100,
                mapOf("title" to title, "album" to "Sea", "artist" to "Band", "album_artist" to "Band", "track" to "${n + 1}"),
            )
        }
        MediaTestFiles.film(File(folder, "Harbour Lights (2020).mp4"), 1.0)
        File(folder, "readme.txt").writeText("not media")

        val scan = FolderScanner.scanFolders(listOf(folder), null, MediaScanner::readMediaFile) { _, _ -> }
        val album = scan.plans.single { it.kind == MediaKind2.album }
        assertEquals("Sea", album.title)
        assertEquals(listOf("Tide", "Shore"), album.tracks.map { it.title })
        val movie = scan.plans.single { it.kind == MediaKind2.movie }
        assertTrue(movie.title.startsWith("Harbour Lights"))
        // readme.txt is expected to count as one other file, not as a failure.
        assertEquals(1, scan.others)
        assertTrue(scan.failures.isEmpty())
    }

    @Test
    fun `a film is told from a song by its moving pictures, and an unreadable file gives nothing`() {
        val film = MediaScanner.readMediaFile(MediaTestFiles.film(File(dir, "clip.mp4"), 1.0))
        assertNotNull(film)
        assertTrue(film.isVideo)
        val song = MediaScanner.readMediaFile(MediaTestFiles.tone(File(dir, "song.m4a"), 1.0))
        assertNotNull(song)
        assertFalse(song.isVideo)
        assertEquals(1.0, song.duration!!, 0.1)
        // Text under an .mp3 name cannot be read as sound, and the reader is expected to return
        // null rather than throw.
        assertNull(MediaScanner.readMediaFile(File(dir, "bad.mp3").apply { writeText("not sound") }))
    }

    @Test
    fun `the files of one book make one plan, in track order, whatever folders they lie in`() {
        val first = File(dir, "CD1").apply { mkdirs() }
        val second = File(dir, "CD2").apply { mkdirs() }
        MediaTestFiles.tone(File(first, "a.m4a"), 0.3, tags = mapOf("title" to "Part A", "album" to "One"))
        MediaTestFiles.tone(File(second, "b.m4a"), 0.3, tags = mapOf("title" to "Part B", "album" to "Two"))
        // The album tags differ ("One" and "Two") and the files lie in different folders. readBook
        // still has to make one plan from both.
        val plan = MediaScanner.readBook(listOf(File(first, "a.m4a"), File(second, "b.m4a")), MediaKind2.audiobook)
        assertEquals(2, plan.files.size)
        assertEquals(listOf("Part A", "Part B"), plan.tracks.map { it.title })
    }

    @Test
    fun `a voice note is written as it is spoken and its loudness can be read back`() {
        val note = File(dir, "note.m4a")
        val recorder = AudioRecording(note)
        val rate = 22050
        // At 22050 samples a second, 11025 samples is half a second. Silence followed by the 440
        // tone gives one second in all.
        val silence = ShortArray(rate / 2)
        val tone = ShortArray(rate / 2) { i -> (Math.sin(i * 2 * Math.PI * 440 / rate) * 12000).toInt().toShort() }
        recorder.writeSamples(java.nio.ShortBuffer.wrap(silence))
        recorder.writeSamples(java.nio.ShortBuffer.wrap(tone))
        recorder.close()
        assertEquals(1.0, PlayerState.getDurationSeconds(note), 0.15)

        val levels = kotlinx.coroutines.runBlocking { AudioLevelReader.instance.readLevels(note) }
        assertNotNull(levels)
        // 20 ms a value: the quiet first half is far below the tone of the second.
        val quiet = levels.take(levels.size / 2 - 5).average()
        val loud = levels.drop(levels.size / 2 + 5).average()
        assertTrue(loud - quiet > 30, "quiet $quiet, loud $loud")
    }
}
