package com.garrelia.stubs

import com.garrelia.core.voices.NaturalVoicePack
import com.garrelia.core.voices.NaturalVoiceSource
import com.garrelia.core.voices.TtsEngine
import com.garrelia.core.voices.VoiceCatalog
import com.garrelia.core.voices.VoiceDownloader
import java.io.File
import java.nio.file.Files
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Voice downloads from the download mirror through the program's VoiceDownloader. */
class VoiceStandInTest {
    companion object {
        @JvmStatic @BeforeAll fun point() = WebStandIns.point()
        @JvmStatic @AfterAll fun restore() = WebStandIns.restore()
    }

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh folder, which cleanUp
     * deletes.
     */
    private val dir: File = Files.createTempDirectory("wstub-voices").toFile()
    private val catalogued = VoiceCatalog.modelFor(TtsEngine.KOKORO)
    /**
     * The trailing slash is removed so "$base/…" has a single slash.
     */
    private val base = VoiceCatalog.baseUrl.trimEnd('/')

    @AfterEach
    fun cleanUp() {
        dir.deleteRecursively()
    }

    /** The mirror's own list of what it serves: path to SHA-256. */
    private fun mirrorSums(): Map<String, String> =
        OkHttpClient().newCall(Request.Builder().url("$base/SHA256SUMS").build()).execute().use { it.body!!.string() }
            .lines().filter { it.isNotBlank() }.associate { it.substringAfter("  ") to it.substringBefore("  ") }

    @Test
    fun `a voice pack is checked by its SHA-256 and each file's, then unpacked`() {
        // Each line of the sums file is "hash  path", split on the two spaces into a map from path
        // to hash.
        val sums = mirrorSums()
        val name = catalogued.name
        // The pack uses the mirror's hash for the tar and for each file named in the catalogue's
        // metadata. getValue throws if the mirror lists no such path.
        val pack = NaturalVoicePack(
            TtsEngine.KOKORO, name, listOf(NaturalVoiceSource("$base/$name.tar", 0, sums.getValue("$name.tar"))),
            catalogued.metadata.keys.associateWith { sums.getValue("$name/$it") },
        )
        VoiceDownloader(OkHttpClient()).fetchVoices(pack, dir)
        assertTrue(VoiceCatalog.isInstalled(pack, dir))
        val tokens = File(VoiceCatalog.modelDir(pack, dir), "tokens.txt")
        // An unpacked file's hash equals the mirror's hash for that file.
        assertEquals(sums.getValue("$name/tokens.txt"), VoiceCatalog.sha256(tokens))
        // Nothing but the pack is left behind: no part file, no staging folder.
        assertEquals(listOf(name), VoiceCatalog.voicesDir(dir).list()!!.toList())
    }

    @Test
    fun `the catalogue's own hashes turn the mirror's stand-in pack away`() {
        // retryWaits is empty here, while the first test keeps the default.
        assertFailsWith<VoiceDownloader.CorruptVoicesException> {
            VoiceDownloader(OkHttpClient(), retryWaits = emptyList()).fetchVoices(catalogued, dir)
        }
        // After the refusal the pack counts as not installed.
        assertFalse(VoiceCatalog.isInstalled(catalogued, dir))
    }
}
