package com.garrelia.stubs

import com.garrelia.core.reader.EasierReading
import com.garrelia.core.reader.GoogleFontsRepository
import com.garrelia.core.reader.ReaderFontFamily
import com.garrelia.desktop.FontDownloader
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/**
 * The "easier reading" fonts fetched through the program's GoogleFontsRepository, and the reader's
 * fonts through its FontDownloader, against the web stand-ins, which serve the font files of
 * Debian's fonts-sil-andika, fonts-opendyslexic and fonts-sil-charis.
 */
class FontStandInTest {
    companion object {
        @JvmStatic @BeforeAll fun point() = WebStandIns.point()
        @JvmStatic @AfterAll fun restore() = WebStandIns.restore()
    }

    /**
     * JUnit makes a new instance for each test by default, so each test starts with an empty
     * folder.
     */
    private val dir: File = Files.createTempDirectory("wstub-fonts").toFile()
    private val kept = File(dir, "kept")

    /**
     * copyTo does not overwrite by default, so a file name imported twice would throw.
     */
    private fun repository() = GoogleFontsRepository(
        cacheDir = File(dir, "cache"), stagingDir = File(dir, "staging"), httpClient = OkHttpClient(),
        importFiles = { files -> files.map { it.copyTo(File(kept, it.name)).name } },
    )

    /**
     * single throws unless exactly one family has the name.
     */
    private fun family(name: String) = EasierReading.families.single { it.name == name }

    @AfterEach
    fun cleanUp() {
        dir.deleteRecursively()
    }

    @Test
    fun `Andika comes from the Google Fonts catalogue, one file a variant`() = runBlocking<Unit> {
        val names = repository().resolveFontFiles(family("Andika"))
        // The names follow the order regular, italic, 700, 700 italic.
        assertEquals(listOf("Andika-regular.ttf", "Andika-italic.ttf", "Andika-700.ttf", "Andika-700italic.ttf"), names)
        // The 700 file must equal Debian's installed Andika Bold, so the package has to be
        // installed where the test runs.
        assertContentEquals(File("/usr/share/fonts/truetype/andika/Andika-Bold.ttf").readBytes(), File(kept, "Andika-700.ttf").readBytes())
    }

    @Test
    fun `OpenDyslexic comes from its own file addresses`() = runBlocking<Unit> {
        val names = repository().resolveFontFiles(family("OpenDyslexic"))
        // The names keep the spelling from the file addresses, such as Bold-Italic, while the
        // installed Debian file is called BoldItalic.
        assertEquals(listOf("OpenDyslexic-Regular.otf", "OpenDyslexic-Italic.otf", "OpenDyslexic-Bold.otf", "OpenDyslexic-Bold-Italic.otf"), names)
        assertContentEquals(File("/usr/share/fonts/opentype/opendyslexic/OpenDyslexic-BoldItalic.otf").readBytes(),
            File(kept, "OpenDyslexic-Bold-Italic.otf").readBytes())
    }

    @Test
    fun `a family the catalogue does not list is named in the failure`() = runBlocking<Unit> {
        val failure = assertFailsWith<IllegalStateException> { repository().resolveFontFiles(family("Lexend")) }
        assertEquals("Lexend was not found on Google Fonts.", failure.message)
    }

    @Test
    fun `a reader font is fetched through its Google Fonts stylesheet, and one Google lacks is named`() = runBlocking<Unit> {
        // The downloader is given the runBlocking scope, and each callback completes a deferred
        // that the test awaits.
        val fonts = FontDownloader(File(dir, "reader-fonts"), this)
        val fetched = CompletableDeferred<Boolean>()
        fonts.download(ReaderFontFamily.charis) { fetched.complete(it) }
        assertTrue(fetched.await())
        // Only weights 400 and 700 are recorded for Charis.
        assertEquals(listOf(400, 700), fonts.getWeights(ReaderFontFamily.charis))
        assertNotNull(fonts.getFontFamily(ReaderFontFamily.charis))

        val missing = CompletableDeferred<Boolean>()
        fonts.download(ReaderFontFamily.literata) { missing.complete(it) }
        assertFalse(missing.await())
        // A failed download leaves a Failed state with the message under the family in states.
        assertEquals(FontDownloader.FontDownloadState.Failed("Literata was not found on Google Fonts."), fonts.states[ReaderFontFamily.literata])
    }
}
