/*
 * Runs a search end to end. Two books are written into a calibre-style folder tree and indexed
 * with recollindex. The stub server script is started on a free port and the controller's search
 * engine is pointed at it. The server's address is read from the first line it prints. cleanUp
 * clears the recoll settings, stops the process and deletes the temporary folder.
 */
package com.garrelia.desktop

import com.garrelia.core.client.CalibreClientException
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail

/**
 * Full-Text Search asking recoll-webui: the stand-in (stubs/recoll) searching with Debian's recoll
 * over an index made here with recollindex of a folder laid out as a calibre library.
 */
class RecollSearchTest {
    private val dir: File = Files.createTempDirectory("recoll").toFile()
    private val controller = LibraryController()
    private var stub: Process? = null

    @AfterTest
    fun cleanUp() {
        controller.searchEngine.updateRecollSettings("", "", "", "")
        stub?.destroy()
        stub?.waitFor(10, TimeUnit.SECONDS)
        dir.deleteRecursively()
    }

    @Test
    fun `recoll's hits name their calibre book, and a wrong password or a bad address is refused`() = runBlocking<Unit> {
        // The "(7)" in the folder name is the calibre id expected on the hit.
        val book = File(dir, "Library/Ann Keeper/Lighthouse Days (7)/Lighthouse Days - Ann Keeper.txt")
        book.parentFile.mkdirs()
        book.writeText("The lighthouse keeper counted the waves every night.\n")
        File(dir, "Library/Bo Flyer/Zeppelin Evening (8)").mkdirs()
        File(dir, "Library/Bo Flyer/Zeppelin Evening (8)/Zeppelin Evening - Bo Flyer.txt").writeText("A quiet zeppelin drifted over the harbour.\n")
        val conf = File(dir, "conf").apply { mkdirs() }
        // recollindex indexes only the Library folder named as topdirs.
        File(conf, "recoll.conf").writeText("topdirs = ${File(dir, "Library").path}\n")
        val index = ProcessBuilder("recollindex", "-c", conf.path).redirectErrorStream(true).redirectOutput(File(dir, "index.log")).start()
        // The index log is kept in a file so a failure can show it.
        if (!index.waitFor(120, TimeUnit.SECONDS) || index.exitValue() != 0) fail("recollindex failed (it needs Debian's recoll):\n" + File(dir, "index.log").readText())

        val lines = LinkedBlockingQueue<String>()
        // Port 0 lets the system choose the port; the server accepts user ann with password
        // secret.
        val started = ProcessBuilder("python3", File("stubs/recoll/server.py").absolutePath, "--conf", conf.path, "--port", "0", "--user", "ann:secret")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start().also { stub = it }
        // A daemon thread copies the server's output into the queue, so the wait below can time
        // out.
        Thread { started.inputStream.bufferedReader().forEachLine { lines.put(it) } }.apply { isDaemon = true }.start()
        // Only the first line printed within 20 seconds is searched for the address.
        val base = Regex("listening on (http://\\S+)").find(lines.poll(20, TimeUnit.SECONDS).orEmpty())?.groupValues?.get(1)
            ?: fail("the stand-in did not start")

        val engine = controller.searchEngine
        assertFailsWith<CalibreClientException> { engine.updateRecollSettings("nas.example/recoll", "library", "ann", "secret") }
        // A refused address leaves no recoll client set.
        assertNull(engine.recoll.value)

        // The spaces and trailing slash around the address are accepted.
        engine.updateRecollSettings(" $base/ ", "library", "ann", "secret")
        // The book's file, and its folder (recoll indexes folders by name too).
        val hits = engine.searchRecoll("lighthouse")
        val hit = hits.single { it.hit.path == book.path }
        assertEquals(7, hit.hit.calibreID)
        // No matching book is in the controller's library, so the hit has no book.
        assertNull(hit.book)
        assertTrue(hits.none { "Zeppelin" in it.hit.path })

        engine.updateRecollSettings(base, "library", "ann", "wrong")
        // The wrong password is only refused when a search is made, and it raises BadCredentials.
        assertFailsWith<CalibreClientException.BadCredentials> { engine.searchRecoll("lighthouse") }
    }
}
