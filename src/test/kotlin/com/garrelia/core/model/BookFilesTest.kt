/*
 * Checks BookFileManager when renaming and removing book files, and how ReadingNote and
 * ReadingPosition choose a location. It also checks ZoomLevels stepping and clamping. The file
 * tests work in a temporary directory that the finally block deletes even when an assertion fails.
 * A rename must clean up the name, keep the extension, never overwrite an existing file and update
 * the media track that points at the old file.
 */
package com.garrelia.core.model

import com.garrelia.core.media.MediaInfo
import com.garrelia.core.media.MediaKind2
import com.garrelia.core.media.MediaTrack
import java.io.File
import java.nio.file.Files
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class BookFilesTest {
    @Test
    fun `renaming a file keeps its extension, never clobbers, and follows its tracks`() {
        val dir = Files.createTempDirectory("book-files").toFile()
        try {
            val audio = File(dir, "part1.mp3").apply { writeText("a") }
            // This name is already taken, so the rename has to avoid it.
            File(dir, "Chapter One.mp3").writeText("taken")
            val record = BookRecord(
                id = "1", title = "Talk",
                files = listOf(BookFile("MP3", BookFormat.audio, audio.toURI().toString())),
                media = MediaInfo(MediaKind2.audiobook, listOf(MediaTrack(file = "part1.mp3", title = "One"))),
            )
            // The new name is trimmed, ":" becomes "-" and ".MP3" becomes ".mp3"; "Chapter-
            // One.mp3" differs from the taken name, so it needs no number.
            val renamed = BookFileManager.renameBookFile(record.files[0], record, " Chapter: One.MP3 ")
            assertEquals("Chapter- One.mp3", renamed.files[0].fileName)
            // The size is read again from the renamed file, which holds one character.
            assertEquals(1L, renamed.files[0].sizeBytes)
            // The track that pointed at "part1.mp3" now points at the new name.
            assertEquals("Chapter- One.mp3", renamed.media?.tracks?.single()?.file)
            // A taken name gets " 2" added before its extension.
            assertEquals("Chapter One 2.mp3", BookFileManager.resolveUniqueFile("Chapter One.mp3", dir).name)
            // A name of only dots and spaces leaves nothing to use.
            assertNull(BookFileManager.sanitizeFileName(" ... ", "epub"))
        } finally {
            dir.deleteRecursively()
        }
    }

    @Test
    fun `removing one of two files of the same format keeps the other`() {
        val dir = Files.createTempDirectory("book-files").toFile()
        try {
            val one = File(dir, "part1.mp3").apply { writeText("a") }
            val two = File(dir, "part2.mp3").apply { writeText("b") }
            val record = BookRecord(
                id = "1", title = "Talk",
                files = listOf(
                    BookFile("MP3", BookFormat.audio, one.toURI().toString()),
                    BookFile("MP3", BookFormat.audio, two.toURI().toString()),
                ),
            )
            // Returns the updated record; the null-safe calls allow for a null result.
            val left = BookFileManager.removeBookFile(record.files[0], record)
            assertEquals(listOf("part2.mp3"), left?.files?.map { it.fileName })
        } finally {
            dir.deleteRecursively()
        }
    }

    @Test
    fun `a note's stored position counts only when it agrees with the note`() {
        val note = ReadingNote(bookId = "b", format = BookFormat.pdf, page = 4)
        val samePage = ReadingPosition.PdfPage(4, 0.5)
        // The stored locator is on the note's own page, so it is used as it stands.
        assertEquals(samePage, note.copy(locator = samePage.toJson()).location)
        // The locator says page 9 but the note says 4, so the note's page wins.
        assertEquals(ReadingPosition.PdfPage(4), note.copy(locator = ReadingPosition.PdfPage(9).toJson()).location)
        // A CFI counts only for a note without a page.
        val cfi = ReadingPosition.EpubCFI("/6/4!/4/2")
        assertEquals(cfi, ReadingNote(bookId = "b", format = BookFormat.epub, rangeStart = 3, locator = cfi.toJson()).location)
        // The offset 3.9 under "_0" is cut down to 3.
        assertEquals(ReadingPosition.TextOffset(3), ReadingPosition.parse(JsonObject(mapOf("textOffset" to JsonObject(mapOf("_0" to JsonPrimitive(3.9)))))))
        assertNull(ReadingPosition.parse(null))
    }

    @Test
    fun `zoom steps snap to the ladder`() {
        // From 1.3, one step up gives 1.35 and one step down gives 1.2.
        assertEquals(1.35f, ZoomLevels.stepZoom(1.3f, 1))
        assertEquals(1.2f, ZoomLevels.stepZoom(1.3f, -1))
        // Stepping up from 2.0 leaves it at 2.0.
        assertEquals(2.0f, ZoomLevels.stepZoom(2.0f, 1))
        // NaN is clamped to 1.
        assertEquals(1f, ZoomLevels.clamp(Float.NaN))
    }
}
