/*
 * Checks that SearchManager.extractPages reads an HTML page out of a zip for the index and
 * releases the file afterward. Held files are found through /proc/self/fd.
 */
package com.garrelia.core.search

import com.garrelia.core.model.BookFormat
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class SearchManagerTest {
    private val dir: File = Files.createTempDirectory("reader-search-manager").toFile()

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    @Test
    fun `reading a book for the index lets its file go`() {
        // The zip holds one HTML entry with one paragraph, written and closed before the test
        // reads it.
        val site = File(dir, "site.zip").apply {
            ZipOutputStream(outputStream()).use { zip ->
                zip.putNextEntry(ZipEntry("index.html"))
                zip.write("<html><body><p>The tide came in at noon.</p></body></html>".toByteArray())
            }
        }
        // The last argument is a callback that here always returns an empty list.
        val passages = runBlocking { SearchManager.extractPages(site, BookFormat.document, "Site") { emptyList() } }
        assertTrue(passages.any { it.text.contains("The tide came in at noon.") })
        // The files this process still holds open, by path (none are listed where /proc is missing).
        val held = File("/proc/self/fd").listFiles().orEmpty().mapNotNull { runCatching { Files.readSymbolicLink(it.toPath()).toString() }.getOrNull() }
        // No open descriptor points at the zip, so extraction closed it.
        assertEquals(emptyList(), held.filter { it == site.canonicalPath })
    }
}
