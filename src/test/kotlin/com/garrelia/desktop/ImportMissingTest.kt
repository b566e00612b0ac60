/*
 * Checks two import messages. One comes from addFiles given a text book and a font file that is
 * never created; the other from importPlaylistBytes given an empty playlist.
 */
package com.garrelia.desktop

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** A missing font among the files opened, and a playlist file with no tracks. */
class ImportMissingTest {
    private val controller = LibraryController()
    private val dir: File = Files.createTempDirectory("import-missing").toFile()

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    @Test
    fun `a missing font among the files opened is named as not added and the book is added`() {
        val before = controller.recentBooks.map { it.id }.toSet()
        // Nowhere.ttf is never written, so only the text file can be added.
        BookImporter.addFiles(controller, listOf(File(dir, "Harbour Lights.txt").apply { writeText("Harbour lights at dusk.\n") }, File(dir, "Nowhere.ttf")))
        val deadline = System.currentTimeMillis() + 60_000
        // addFiles reports through errorText; the loop polls it every 100 ms for at most 60
        // seconds.
        while (controller.errorText == null && System.currentTimeMillis() < deadline) Thread.sleep(100)
        // New books are removed before asserting, so a failed assertion leaves none behind.
        controller.recentBooks.filter { it.id !in before && !it.title.contains("Guide") }.forEach { controller.removeBook(it) }
        val message = controller.errorText.orEmpty()
        assertTrue(message.startsWith("1 book added to") && message.endsWith("\nNot added:\nNowhere.ttf"), message)
    }

    @Test
    fun `an empty playlist file's message stands alone, not among the missing entries`() {
        // Zero bytes give no title, no missing entries and this one message.
        assertEquals(PlaylistImport(null, emptyList(), "empty.m3u8: no tracks in it."), importPlaylistBytes(controller, ByteArray(0), "empty.m3u8"))
    }
}
