package com.garrelia.desktop

import com.garrelia.core.media.FilmSubtitles
import com.garrelia.core.media.MediaKind2
import java.io.File
import java.net.URI
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** What an imported film or audiobook brings along, and what the reader is offered of it. */
class MediaImportFaultsTest {
    @TempDir
    lateinit var dir: File

    private val controller = LibraryController()

    @Test
    fun `a film's subtitle files come with it into the library, its episode's under another name too`() {
        val show = File(dir, "show").apply { mkdirs() }
        MediaTestFiles.film(File(show, "Sea Show S01E01.mp4"), 1.0)
        File(show, "Sea Show S01E01.en.srt").writeText("1\n00:00:00,000 --> 00:00:01,000\nOne\n")
        File(show, "sea_show_1x01.de.srt").writeText("1\n00:00:00,000 --> 00:00:01,000\nEins\n")
        File(show, "sea_show_1x02.de.srt").writeText("1\n00:00:00,000 --> 00:00:01,000\nZwei\n")
        val before = controller.allBooks.map { it.id }.toSet()
        // Only the film is picked; its subtitle files lie beside it.
        assertEquals(1, controller.countMediaFiles(listOf(File(show, "Sea Show S01E01.mp4"))))
        val record = controller.allBooks.first { it.id !in before }
        val copy = File(URI(record.files.single().url))
        // The next episode's file stays behind.
        assertEquals(
            listOf("sea_show_1x01.de.srt", "Sea Show S01E01.en.srt"),
            FilmSubtitles(File(dir, "kept")).findSubtitles(copy.name, copy.parentFile).map { it.name },
        )
        // A film is no text: the reader is not offered it.
        assertFalse(controller.isReadableFormat(record.files.single()))
        controller.removeBook(record)
    }

    @Test
    fun `an audiobook in one file counts its chapter marks`() {
        val book = MediaTestFiles.mp3WithChapters(File(dir, "Tide.mp3"), 3.0, listOf("One" to 0.0, "Two" to 1.0, "Three" to 2.0))
        val plan = MediaScanner.readBook(listOf(book), MediaKind2.audiobook)
        assertTrue("3 chapters" in com.garrelia.core.media.MediaScanner.describeMedia(plan) { "" })
    }
}
