/*
 * Tests GoogleFontsRepository against a local HttpServer that records every request URI. The
 * server serves the catalogue JSON at one path with a switchable status, answers paths ending in
 * .otf with a small text body, and sends 404 for anything else. The repository gets its time from
 * the mutable now and hands downloaded files to importFiles, which records each name with its
 * contents. The tests check that the catalogue is cached for a day and that fonts are filtered by
 * the scripts of a language. They also check that an error shows only while no list exists, and
 * that downloaded families are handed over with the staging folder emptied whether or not the
 * download succeeds.
 */
package com.garrelia.core.reader

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class GoogleFontsRepositoryTest {
    private val dir: File = Files.createTempDirectory("reader-fonts").toFile()
    private val requests = mutableListOf<String>()
    /**
     * Tests set this to 500 to make the catalogue request fail.
     */
    private var catalogueStatus = 200
    /**
     * The third item has no family and is expected to be dropped. The Lexend file links use http
     * but are expected back as https.
     */
    private val catalogue = """{"kind": "webfonts#webfontList", "items": [
        {"family": "Lexend", "category": "sans-serif", "subsets": ["latin", "latin-ext", "vietnamese"],
         "variants": ["regular", "700"], "files": {"regular": "http://fonts.example/lexend/v1/a.ttf", "700": "http://fonts.example/lexend/v1/b.ttf"}},
        {"family": "Noto Serif JP", "category": "serif", "subsets": ["japanese", "latin"], "variants": ["regular"], "files": {}},
        {"category": "serif"}]}"""
    /**
     * Port 0 lets the system choose a free loopback port, which base reads back.
     */
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            requests += exchange.requestURI.toString()
            val path = exchange.requestURI.path
            val (status, body) = when {
                // Only the exact catalogue path and names ending in .otf are served; anything
                // else, such as a .ttf, gets a 404 with no body.
                path == "/webfonts/v1/webfonts" -> catalogueStatus to catalogue.toByteArray()
                path.endsWith(".otf") -> 200 to "font ${path.substringAfterLast('/')}".toByteArray()
                else -> 404 to ByteArray(0)
            }
            // -1 tells the JDK server there is no body; otherwise the exact length is sent before
            // the body is written.
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
            exchange.close()
        }
        start()
    }
    private val base = "http://localhost:${server.address.port}"
    /**
     * Milliseconds, read by the repository through clock; adding 86_400_000 moves it one day.
     */
    private var now = 1_000_000_000L
    private val imported = mutableListOf<List<String>>()

    /**
     * Every call builds a new repository over the same folders, so later instances see what
     * earlier ones cached. importFiles returns the file names it was given.
     */
    private fun repository() = GoogleFontsRepository(
        cacheDir = File(dir, "cache"),
        stagingDir = File(dir, "staging"),
        httpClient = OkHttpClient(),
        listUrl = "$base/webfonts/v1/webfonts",
        clock = { now },
        importFiles = { files -> imported += files.map { "${it.name}=${it.readText()}" }; files.map { it.name } },
    )

    @AfterTest
    fun cleanUp() {
        server.stop(0)
        dir.deleteRecursively()
    }

    @Test
    fun `the catalogue is fetched once a day and fonts are filtered by the scripts of a language`() = runBlocking<Unit> {
        val fonts = repository()
        fonts.refreshFontList()
        assertEquals(listOf("Lexend", "Noto Serif JP"), fonts.fonts.map { it.name })
        // The one request made so far carries the key query parameter.
        assertTrue(requests.single().contains("key=YOUR_GOOGLE_FONTS_API_KEY"))
        val lexend = fonts.fonts.first()
        assertEquals("https://fonts.example/lexend/v1/a.ttf", lexend.files["regular"])
        // The test expects "vi" to match only Lexend, through its vietnamese subset, and "ja" only
        // Noto Serif JP.
        assertEquals(listOf("Lexend"), FontCatalog.filterByScripts(fonts.fonts, "vi").map { it.name })
        assertEquals(listOf("Noto Serif JP"), FontCatalog.filterByScripts(fonts.fonts, "ja").map { it.name })

        // A new repository serves the cached list while it is under a day old.
        repository().refreshFontList()
        assertEquals(1, requests.size)
        now += 86_400_000L
        val later = repository()
        later.refreshFontList()
        assertEquals(2, requests.size)
        assertEquals(2, later.fonts.size)
    }

    @Test
    fun `a failed fetch is reported only while there is no list to show`() = runBlocking<Unit> {
        catalogueStatus = 500
        val fonts = repository()
        fonts.refreshFontList()
        assertTrue(fonts.fonts.isEmpty())
        // With no list to show, the failure is exposed together with its status code.
        assertTrue(fonts.error!!.contains("500"))
        catalogueStatus = 200
        fonts.refreshFontList(force = true)
        assertNull(fonts.error)
        catalogueStatus = 500
        // Failing again once a list exists keeps that list and reports no error.
        fonts.refreshFontList(force = true)
        assertEquals(2, fonts.fonts.size)
        assertNull(fonts.error)
        // A family the catalogue lacks is an error of its own.
        val missing = EasierReading.families.first { it.name == "Andika" }
        // Andika is not in this catalogue, so resolving it throws.
        assertFailsWith<IllegalStateException> { fonts.resolveFontFiles(missing) }
    }

    @Test
    fun `a family offered as files is downloaded, handed over for import and its staging folder removed`() = runBlocking<Unit> {
        val family = EasierReading.Family(
            "OpenDyslexic", "",
            EasierReading.Family.FontSource.Files(listOf("$base/od/OpenDyslexic-Regular.otf?v=2", "$base/od/OpenDyslexic-Bold.otf")),
        )
        // Names come from the URL path without the ?v=2 query.
        val names = repository().resolveFontFiles(family)
        assertEquals(listOf("OpenDyslexic-Regular.otf", "OpenDyslexic-Bold.otf"), names)
        assertEquals(
            listOf("OpenDyslexic-Regular.otf=font OpenDyslexic-Regular.otf", "OpenDyslexic-Bold.otf=font OpenDyslexic-Bold.otf"),
            imported.single(),
        )
        // The staging folder is empty again after the hand-over.
        assertTrue(File(dir, "staging").listFiles().orEmpty().isEmpty())

        val broken = family.copy(source = EasierReading.Family.FontSource.Files(listOf("$base/od/missing.ttf")))
        // missing.ttf gets a 404; the error message carries that status, and staging is still
        // emptied.
        val failure = assertFailsWith<IllegalStateException> { repository().resolveFontFiles(broken) }
        assertTrue(failure.message!!.contains("404"))
        assertTrue(File(dir, "staging").listFiles().orEmpty().isEmpty())
    }
}
