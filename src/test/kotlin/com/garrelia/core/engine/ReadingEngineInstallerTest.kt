/*
 * Tests the engine installer end to end against a local HTTP server, then checks platform mapping
 * and the download prompt without the network. The archive helper builds a gzipped tar in the
 * temporary root, serve publishes it on a free port, and install receives a Source with that URL,
 * the byte count and the checksum. The server can fail its first requests with 503 and answers
 * Range requests, so both retries and resumed downloads are exercised. The root folder and the
 * server field are shared by a test's helpers, and cleanUp stops the server and deletes the root
 * after each test.
 */
package com.garrelia.core.engine

import com.garrelia.core.engine.EngineInstaller.EnginePlatform
import com.sun.net.httpserver.HttpServer
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ReadingEngineInstallerTest {
    /**
     * The install root and the scratch space for the built archive at once; versionDir, engineDir
     * and downloadTempFile are all derived from it.
     */
    private val root: File = Files.createTempDirectory("engine-test").toFile()
    /**
     * Set by serve so cleanUp can stop it; stays null in tests that never serve.
     */
    private var server: HttpServer? = null

    @AfterTest
    fun cleanUp() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server?.stop(0)
        root.deleteRecursively()
    }

    /** A small Linux engine archive: the four required files, one unsafe member and one other member. */
    private fun archive(): File {
        val file = File(root, "engine.tar.gz")
        TarArchiveOutputStream(GzipCompressorOutputStream(file.outputStream())).use { tar ->
            fun add(name: String, text: String, mode: Int = 0b110_100_100) {
                val bytes = text.toByteArray()
                // The size has to be in the entry before putArchiveEntry, because the tar header
                // records it and the stream checks the bytes written against it.
                tar.putArchiveEntry(TarArchiveEntry(name).apply { size = bytes.size.toLong(); this.mode = mode })
                tar.write(bytes)
                tar.closeArchiveEntry()
            }
            add("./bin/lib/linux64/libjcef.so", "jcef")
            add("./bin/lib/linux64/libcef.so", "cef")
            // Mode 0b111_101_101 is octal 755, so the installed helper can be checked with
            // canExecute.
            add("./bin/lib/linux64/jcef_helper", "helper", mode = 0b111_101_101)
            add("./bin/lib/linux64/icudtl.dat", "icu")
            // The path climbs three levels up from the library folder with ../, so it would land
            // at root/escape.txt if it were followed; the first test asserts that no such file
            // appears.
            add("./bin/lib/linux64/../../../escape.txt", "out")
            // Lies outside bin/lib/linux64, so it should not reach the install folder.
            add("./docs/readme.txt", "not kept")
        }
        return file
    }

    /** Serves [bytes] on localhost; the first [failures] requests get a 503, and a Range request gets the rest. */
    private fun serve(bytes: ByteArray, failures: Int = 0): String {
        // The handler captures this counter and decrements it on each request. With failures = 1,
        // the first request sees 1 > 0 and gets a 503, and the second sees 0 and is served.
        var left = failures
        // Port 0 lets the system pick a free port, which is read back from address when the URL is
        // built.
        val http = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        http.createContext("/engine.tar.gz") { exchange ->
            if (left-- > 0) {
                // A length of -1 sends the status with no response body.
                exchange.sendResponseHeaders(503, -1)
            } else {
                // Only the open-ended form is parsed: "bytes=512-" gives 512, and a missing header
                // gives 0, which means the whole file.
                val from = exchange.requestHeaders.getFirst("Range")
                    ?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                val body = bytes.copyOfRange(from, bytes.size)
                // A resumed request gets 206 with a Content-Range. For example, from 500 in a
                // 1000-byte archive the header is "bytes 500-999/1000", with 500 bytes in the
                // body.
                if (from > 0) exchange.responseHeaders.add("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
                exchange.sendResponseHeaders(if (from > 0) 206 else 200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            // Ends the exchange in both branches, including the 503 branch, which sends no body.
            exchange.close()
        }
        http.start()
        server = http
        return "http://localhost:${http.address.port}/engine.tar.gz"
    }

    @Test
    fun `an engine is fetched after a server error, checked and unpacked`() {
        val bytes = archive().readBytes()
        val url = serve(bytes, failures = 1)
        // The checksum is taken from the very file that is served, so verification passes.
        val source = EngineInstaller.Source(url, bytes.size.toLong(), EngineInstaller.sha256Of(File(root, "engine.tar.gz")))
        val stages = mutableListOf<ReadingEngineInstaller.EngineStage>()

        // One retry delay is given, so install has to get past the server's single 503 to succeed.
        val dir = ReadingEngineInstaller(retryDelays = listOf(1L)).install(
            EnginePlatform.linuxX64, root, source, onProgress = { _, stage -> stages += stage },
        )

        assertEquals(EngineInstaller.versionDir(root, EnginePlatform.linuxX64), dir)
        // Names starting with "engine" are filtered out, which drops the engine.properties stamp.
        // Only the four required files may remain, so readme.txt and the escaping member must both
        // be absent.
        assertEquals(listOf("icudtl.dat", "jcef_helper", "libcef.so", "libjcef.so"), dir.list()!!.filter { !it.startsWith("engine") }.sorted())
        assertTrue(File(dir, "jcef_helper").canExecute())
        // Checks both the root and the engine folder, the places the ../ path could reach.
        assertFalse(File(root, "escape.txt").exists() || File(EngineInstaller.engineDir(root), "escape.txt").exists())
        assertEquals(ReadingEngineInstaller.EngineStage.Done, stages.last())
        // After a successful install, the temporary download file is gone.
        assertFalse(EngineInstaller.downloadTempFile(root, EnginePlatform.linuxX64).exists())
        // The stamp records this archive's checksum, which is not the pinned release's, so the
        // engine does not count as installed.
        assertTrue(File(dir, "engine.properties").readText().contains("sha256=${source.sha256}"))
        assertNull(EngineInstaller.installedDir(root, EnginePlatform.linuxX64))
    }

    @Test
    fun `a partial download goes on from where it stopped`() {
        val bytes = archive().readBytes()
        val url = serve(bytes)
        val partial = EngineInstaller.downloadTempFile(root, EnginePlatform.linuxX64)
        partial.parentFile.mkdirs()
        // Half the archive already sits in the temporary file, so install has to ask for the rest
        // with a Range header. For an N-byte archive it asks from N/2, and the server's 206 reply
        // completes it.
        partial.writeBytes(bytes.copyOfRange(0, bytes.size / 2))
        assertTrue(EngineInstaller.hasPartialDownload(root, EnginePlatform.linuxX64))

        val sha = EngineInstaller.sha256Of(File(root, "engine.tar.gz"))
        // With no retry delays, the request has no second attempt; the test depends on the resume
        // working at once.
        val dir = ReadingEngineInstaller(retryDelays = emptyList())
            .install(EnginePlatform.linuxX64, root, EngineInstaller.Source(url, bytes.size.toLong(), sha))
        assertTrue(File(dir, "libjcef.so").isFile)
    }

    @Test
    fun `a damaged archive is refused and thrown away`() {
        val bytes = archive().readBytes()
        val url = serve(bytes)
        assertFailsWith<ReadingEngineInstaller.DamagedEngineException> {
            ReadingEngineInstaller(retryDelays = listOf(1L))
                .install(EnginePlatform.linuxX64, root, EngineInstaller.Source(url, bytes.size.toLong(), "0".repeat(64)))
        }
        // On refusal, both the downloaded file and the version folder are removed.
        assertFalse(EngineInstaller.downloadTempFile(root, EnginePlatform.linuxX64).exists())
        assertFalse(EngineInstaller.versionDir(root, EnginePlatform.linuxX64).exists())
    }

    @Test
    fun `archive members are kept only below the platform's library folder`() {
        // The platform's library prefix and a leading "./" are stripped, and a trailing slash is
        // dropped. The result is null for the folder itself, for a ../ path and for another
        // platform's folder. On macOS the library folder is inside jcef_app.app/Contents/Java.
        assertEquals("libcef.so", EnginePlatform.linuxX64.libraryPathFor("./bin/lib/linux64/libcef.so"))
        assertEquals("locales", EnginePlatform.windowsX64.libraryPathFor("./bin/lib/win64/locales/"))
        assertNull(EnginePlatform.linuxX64.libraryPathFor("bin/lib/linux64/"))
        assertNull(EnginePlatform.linuxX64.libraryPathFor("bin/lib/linux64/../x"))
        assertNull(EnginePlatform.linuxX64.libraryPathFor("bin/lib/win64/jcef.dll"))
        assertEquals("libjcef.dylib", EnginePlatform.macArm64.libraryPathFor("bin/jcef_app.app/Contents/Java/libjcef.dylib"))
    }

    @Test
    fun `the download is offered once, on a supported system, with nothing installed`() {
        // platformFor maps the OS name and architecture; Linux on aarch64 has no platform.
        assertEquals(EnginePlatform.linuxX64, EngineInstaller.platformFor("Linux", "amd64"))
        assertNull(EngineInstaller.platformFor("Linux", "aarch64"))
        // The prompt needs a platform, no installed engine, no stored choice and no partial
        // download. A "not-now" choice or a null platform is enough to suppress it.
        assertTrue(DownloadPrompt.shouldPrompt(EnginePlatform.linuxX64, isInstalled = false, choice = null, hasPartialDownload = false))
        assertFalse(DownloadPrompt.shouldPrompt(EnginePlatform.linuxX64, false, DownloadPrompt.DownloadChoice.fromKey("not-now"), false))
        assertFalse(DownloadPrompt.shouldPrompt(null, false, null, false))
        assertEquals(176, EngineInstaller.sizeMb(EnginePlatform.windowsX64))
    }
}
