/*
 * Runs a real calibre content server for the whole class. Before all tests it builds a calibre
 * library of four text books with calibredb, adds user ann with password secret, starts
 * calibre-server with authentication on a free local port, and waits until the server accepts
 * connections. After all tests it stops the server and deletes the temporary directory. The test
 * scans the server's OPDS feed through storageLibraries, once with the right password and once
 * with a wrong one.
 */
package com.garrelia.desktop

import com.garrelia.core.client.ConnectionSecurity
import com.garrelia.core.storage.FtpDrive.Encryption
import com.garrelia.core.storage.OpdsStorage
import com.garrelia.core.storage.StorageError
import com.garrelia.core.storage.StorageLibrary
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.fail

/**
 * An OPDS library on calibre's own content server (Debian's `calibre`), which asks for Digest
 * authentication and lists every book under each of its navigation folders.
 */
class OpdsLibraryTest {
    companion object {
        private lateinit var dir: File
        private lateinit var server: Process
        private var port = 0

        /**
         * Runs a calibre tool in [dir], appending its output to calibre.log, with a private config
         * directory and Qt's offscreen platform so no display is needed. waitFor is checked first
         * because exitValue throws while the process still runs. A timeout or a nonzero exit kills
         * the process and fails the test with the log.
         */
        private fun calibre(vararg command: String) {
            val process = ProcessBuilder(*command).directory(dir).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(File(dir, "calibre.log")))
                .also { it.environment()["CALIBRE_CONFIG_DIRECTORY"] = File(dir, "config").path; it.environment()["QT_QPA_PLATFORM"] = "offscreen" }
                .start()
            if (!process.waitFor(120, TimeUnit.SECONDS) || process.exitValue() != 0) {
                process.destroyForcibly()
                fail("${command.joinToString(" ")} failed (it needs Debian's calibre package):\n" + File(dir, "calibre.log").readText())
            }
        }

        @JvmStatic
        @BeforeAll
        fun start() {
            dir = Files.createTempDirectory("opds-calibre").toFile()
            for (title in listOf("Lighthouse Days", "Zeppelin Evening", "Quiet Harbour", "Paper Moons")) {
                File(dir, "$title.txt").writeText("$title, a short book.\n")
                // All four books share one author and the same tags, so only their titles tell
                // them apart.
                calibre("calibredb", "add", "--library-path", File(dir, "Library").path, "--title", title, "--authors", "Ann Keeper", "--tags", "sea,night", "$title.txt")
            }
            calibre("calibre-server", "--userdb", File(dir, "users.sqlite").path, "--manage-users", "--", "add", "ann", "secret")
            // Binds port 0 to get a free port, closes the socket, and hands that port to
            // calibre-server.
            port = ServerSocket(0).use { it.localPort }
            server = ProcessBuilder(
                "calibre-server", "--port", "$port", "--listen-on", "127.0.0.1", "--enable-auth",
                "--userdb", File(dir, "users.sqlite").path, File(dir, "Library").path,
            ).directory(dir).redirectErrorStream(true).redirectOutput(File(dir, "server.log"))
                .also {
                    // Keeps calibre's configuration in the temporary directory.
                    it.environment()["CALIBRE_CONFIG_DIRECTORY"] = File(dir, "config").path
                    // Without it the server holds calibre's one-program lock, and calibredb run
                    // meanwhile (by other tests) refuses to work.
                    it.environment()["CALIBRE_NO_SI_DANGER_DANGER"] = "1"
                }
                .start()
            val deadline = System.currentTimeMillis() + 60_000
            // Tries to connect every 200 ms until the server accepts. After 60 seconds, or as soon
            // as the process has exited, the test fails with the server log.
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                if (System.currentTimeMillis() > deadline || !server.isAlive) fail("calibre-server did not start:\n" + File(dir, "server.log").readText())
                Thread.sleep(200)
            }
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            // Both checks matter because start may fail before it assigns these fields. destroy is
            // followed by up to 10 seconds of waiting for the process to end.
            if (::server.isInitialized) server.destroy().also { server.waitFor(10, TimeUnit.SECONDS) }
            if (::dir.isInitialized) dir.deleteRecursively()
        }
    }

    private val controller = LibraryController()

    /**
     * Builds an OPDS storage library for user ann at the server's /opds feed.
     */
    private fun library() = StorageLibrary.create(
        StorageLibrary.StorageType.opds, "", "http://127.0.0.1:$port/opds", "ann",
        ConnectionSecurity.automatic, Encryption.none, OpdsStorage.Kind.other,
    )

    @Test
    fun `a calibre server's OPDS library lists each of its four books once, and refuses a wrong password`() = runBlocking<Unit> {
        val library = library()
        try {
            // addAndScan returns the number of books found. Four means no book was counted twice
            // across the navigation folders.
            assertEquals(4, controller.storageLibraries.addAndScan(library, "secret"))
            assertEquals(
                listOf("Lighthouse Days", "Paper Moons", "Quiet Harbour", "Zeppelin Evening"),
                controller.storageLibraries.booksFor(library.id).map { it.title }.sorted(),
            )
        } finally {
            // Removed in finally so a failed assertion leaves no library behind.
            controller.storageLibraries.removeLibrary(library.id)
        }
        val refused = library()
        // A wrong password raises BadCredentialsError, and findById then returns null, so the
        // refused library is not kept.
        assertFailsWith<StorageError.BadCredentialsError> { controller.storageLibraries.addAndScan(refused, "wrong") }
        assertEquals(null, controller.storageLibraries.findById(refused.id))
    }
}
