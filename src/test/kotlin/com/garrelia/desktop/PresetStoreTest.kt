/*
 * Tests PresetStore, which keeps reading settings that arrive from a themes file, in two ways.
 * Settings can be saved among the named saved settings, with pictures in a folder. Or one set can
 * be kept as pending for the next book, in a separate JSON file. Each call to store() builds a new
 * store over the same three paths, so a second call stands for a restart. The tests cover the
 * pending set across a restart and after it is cleared, unique names for repeated saves, and the
 * conversion of a picture to JPEG.
 */
package com.garrelia.desktop

import com.garrelia.core.reader.ThemeArrival
import com.garrelia.core.reader.ReadingSettings
import com.garrelia.core.reader.ReadingTheme
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** Settings that arrive in a themes file: saved among the saved settings, or kept for the next book. */
class PresetStoreTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The three paths are the saved-settings list, the picture folder and the next-book file, all
     * in the test's temporary folder.
     */
    private fun store() = PresetStore(
        File(dir.toFile(), "saved-settings.json"),
        File(dir.toFile(), "SavedSettings"),
        File(dir.toFile(), "next-book-settings.json"),
    )

    /**
     * Every arrival has the sepia theme and a font size of 22, so the tests can check that the
     * settings were stored.
     */
    private fun arrival(name: String, picture: ByteArray? = null) =
        ThemeArrival.ReceivedRecord(name, ReadingSettings(theme = ReadingTheme.sepia, fontSize = 22.0), picture, null)

    @Test
    fun `settings kept for the next book are there after a restart, and go once used`() {
        val kept = store().setPending(arrival("Evening"))
        val again = store()
        assertEquals(kept.id, again.pendingPreset?.id)
        assertEquals(22.0, again.pendingPreset?.settings?.fontSize)
        // A pending set is not added to the saved settings.
        assertTrue(again.presets.isEmpty())
        // Clearing the pending set is checked with a third store, so the clearing must also reach
        // the file.
        again.clearPending(kept)
        assertNull(store().pendingPreset)
    }

    @Test
    fun `a themes file saved twice does not replace the settings saved first`() {
        val store = store()
        store.save(arrival("Evening"))
        store.save(arrival("Evening"))
        // A second save under a taken name gets the suffix 2 instead of replacing the first.
        assertEquals(listOf("Evening", "Evening 2"), store.presets.map { it.name })
    }

    @Test
    fun `the picture of a themes file is kept as JPEG with the saved settings`() {
        // The picture sent is a 40 by 20 PNG, so a JPEG file on disk shows that it was converted.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB), "png", it) }.toByteArray()
        val store = store()
        val saved = store.save(arrival("Pictured", png))
        val file = assertNotNull(store.presetFile(saved, ReadingTheme.sepia, false))
        val bytes = file.readBytes()
        // Every JPEG file begins with the bytes FF D8.
        assertEquals(0xFF.toByte(), bytes[0])
        assertEquals(0xD8.toByte(), bytes[1])
        // Only the call with false has a file here; the same lookup with true gives null.
        assertNull(store.presetFile(saved, ReadingTheme.sepia, true))
    }
}
