/*
 * Round-trips reading themes through ThemeArchive. exportTheme writes a settings snapshot, light
 * and dark pictures for each theme, and font files to a .crtheme file. importTheme reads those
 * bytes back into a parsed theme with its name, author, language, pictures, fonts and a
 * newerFormat flag. ThemeArrival then turns a parsed theme into a record for a chosen theme slot.
 * The remaining tests build archives by hand with zip, to check that refused packages, dropped
 * picture paths and old or out-of-range settings are handled.
 */
package com.garrelia.core.reader

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ThemeArchiveTest {
    private val dir: File = Files.createTempDirectory("reader-theme").toFile()

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    /**
     * Builds an in-memory zip with one entry per name and text pair, in the order given. Entry
     * names are written as they stand, so a test archive can hold a path such as ../paper.jpg.
     */
    private fun zip(vararg entries: Pair<String, String>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for ((name, text) in entries) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    /**
     * The manifest fields that mark a package as a theme, written without braces so a test can
     * splice them into a larger JSON object.
     */
    private val manifestHead = """"format": "calibre-reader-theme", "version": 1, "name": "T""""

    @Test
    fun `a theme exported to a crtheme file is read back with its look, pictures and font`() {
        val look = CustomReadingTheme(background = "#203040", text = "#F0E0D0", hasPicture = true, pictureOpacity = 0.5)
        // The look is set after sepia is chosen, so it belongs to sepia. ensureDarkLook then adds
        // a dark look for sepia, so the export carries both a light and a dark look.
        val settings = ReadingSettings().withTheme(ReadingTheme.sepia)
            .copy(fontSize = 22.0, lineHeight = 1.8, customFont = "Body")
            .withLook(look)
            .ensureDarkLook(ReadingTheme.sepia)
        val font = File(dir, "fonts/Body.ttf").apply { parentFile.mkdirs(); writeBytes(byteArrayOf(0, 1, 0, 0, 9)) }
        // The light and dark pictures have different bytes, so mixing them up would fail the
        // content checks below.
        val light = byteArrayOf(1, 2, 3)
        val dark = byteArrayOf(4, 5)
        // The out folder does not exist yet, so exportTheme has to create the missing parent
        // folders.
        val target = File(dir, "out/Evening.crtheme")

        ThemeArchive.exportTheme(
            "Evening", settings, target,
            lightPictures = mapOf(ReadingTheme.sepia to light),
            font = "Body" to listOf(font),
            createdBy = "Reader Tests",
            language = "fr",
            darkPictures = mapOf(ReadingTheme.sepia to dark),
        )
        val parsed = ThemeArchive.importTheme(target.readBytes())

        assertEquals("Evening", parsed.theme.name)
        assertEquals("fr", parsed.theme.language)
        assertEquals("Reader Tests", parsed.theme.createdBy)
        // A package written by exportTheme must not count as a newer format than the reader knows.
        assertFalse(parsed.newerFormat)
        val read = parsed.theme.settings
        assertEquals(ReadingTheme.sepia, read.theme)
        assertEquals(22.0, read.fontSize)
        assertEquals(1.8, read.lineHeight)
        // The effective look must come back equal to the exported one, including its picture flag
        // and opacity.
        assertEquals(look, read.effectiveLook(ReadingTheme.sepia))
        assertTrue(read.hasDarkLook(ReadingTheme.sepia))
        assertContentEquals(light, parsed.lightPictures[ReadingTheme.sepia])
        assertContentEquals(dark, parsed.darkPictures[ReadingTheme.sepia])
        // The font bytes are keyed by the bare file name, while FontInfo records the file's path
        // inside the package, fonts/Body.ttf.
        assertEquals(listOf("Body.ttf"), parsed.fonts.keys.toList())
        assertEquals(ThemeArchive.FontInfo("Body", listOf("fonts/Body.ttf"), "own"), parsed.theme.font)
    }

    @Test
    fun `a received theme puts its look into the chosen theme and brings its pictures`() {
        val look = CustomReadingTheme(background = "#102030", text = "#FFFFFF", hasPicture = true)
        val settings = ReadingSettings().withTheme(ReadingTheme.calm).withLook(look).ensureDarkLook(ReadingTheme.calm)
        val target = File(dir, "Calm.crtheme")
        // The arguments are passed by position, in the order of the named call above: light
        // pictures; null for font, createdBy and language; then dark pictures.
        ThemeArchive.exportTheme(
            "Calm Evening", settings, target, mapOf(ReadingTheme.calm to byteArrayOf(7)), null, null, null,
            mapOf(ReadingTheme.calm to byteArrayOf(8)),
        )
        // The package carries its own name, so displayName gives that name rather than the
        // fallback.
        val received = ThemeArrival("Fallback", ThemeArchive.importTheme(target.readBytes()))

        assertEquals("Calm Evening", received.displayName)
        assertTrue(received.hasLightAndDark)
        // buildRecord moves the look exported under calm into custom2, the slot picked here, so
        // both the record's theme and its effective look belong to custom2.
        val record = received.buildRecord(ReadingTheme.custom2, keepFont = true, family = ReaderFontFamily.original)
        assertEquals("Calm Evening", record.name)
        assertEquals(ReadingTheme.custom2, record.settings.theme)
        val adopted = record.settings.effectiveLook(ReadingTheme.custom2)
        assertEquals("#102030", adopted.background)
        assertTrue(adopted.hasPicture)
        // The adopted look takes the package's name as its own.
        assertEquals("Calm Evening", adopted.name)
        // The pictures stored under calm become the record's light and dark picture.
        assertContentEquals(byteArrayOf(7), record.picture)
        assertContentEquals(byteArrayOf(8), record.darkPicture)
    }

    @Test
    fun `files that are not theme packages are refused`() {
        // Bytes that are not a zip at all fail with the same ThemeFormatException as a zip with
        // the wrong contents.
        assertFailsWith<ThemeArchive.ThemeFormatException> { ThemeArchive.importTheme("not a zip".toByteArray()) }
        // A zip without a manifest, and a manifest without the format marker.
        assertFailsWith<ThemeArchive.ThemeFormatException> { ThemeArchive.importTheme(zip("other.txt" to "x")) }
        assertFailsWith<ThemeArchive.ThemeFormatException> {
            // This manifest has a name and settings but no format marker or version, and it is
            // still refused.
            ThemeArchive.importTheme(zip("theme.json" to """{"name": "T", "settings": {}}"""))
        }
    }

    @Test
    fun `pictures named outside the package and unknown themes are left out`() {
        // One picture path climbs out with .., one key is not a ReadingTheme, and sepia has both a
        // plain entry and one under the -dark suffix.
        val manifest = """{$manifestHead, "settings": {},
            "pictures": {"paper": "../paper.jpg", "sepia": "pictures/sepia.jpg", "nosuch": "pictures/nosuch.jpg",
                         "sepia-dark": "pictures/sepia-dark.jpg"}}"""
        // Every file the manifest names really exists in the zip, so a dropped picture is refused
        // for its name or key, not because it is missing.
        val parsed = ThemeArchive.importTheme(
            zip(
                "theme.json" to manifest,
                "../paper.jpg" to "p",
                "pictures/sepia.jpg" to "s",
                "pictures/nosuch.jpg" to "n",
                "pictures/sepia-dark.jpg" to "d",
            ),
        )
        // Only sepia is kept. The .. path and the unknown key are dropped without failing the
        // import, and the -dark key goes into darkPictures.
        assertEquals(setOf(ReadingTheme.sepia), parsed.lightPictures.keys)
        assertEquals("s", String(parsed.lightPictures.getValue(ReadingTheme.sepia)))
        assertEquals("d", String(parsed.darkPictures.getValue(ReadingTheme.sepia)))
    }

    @Test
    fun `older and out-of-range settings are read into today's ranges`() {
        // parseSettings takes a bare JSON object, so old field names can be tested without
        // wrapping them in a package.
        val settings = ThemeArchive.parseSettings(
            Json.parseToJsonElement(
                """{"margin": 0.1, "verticalMargin": 0.05, "boldText": true, "fontSize": 99,
                    "fontFamily": "no such family"}""",
            ).jsonObject,
        )
        // The one old margin stands for both sides; the vertical margin for top and bottom.
        assertEquals(0.1, settings.margin)
        assertEquals(0.1, settings.rightMargin)
        assertEquals(0.05, settings.topMargin)
        assertEquals(0.05, settings.bottomMargin)
        // The old boldText flag set to true becomes a boldness of 1.0.
        assertEquals(1.0, settings.boldness)
        // A font size of 99 is brought down to 36, the top of the range.
        assertEquals(36.0, settings.fontSize)
        // A family name that is not known falls back to the original family instead of failing.
        assertEquals(ReaderFontFamily.original, settings.fontFamily)
        // A missing manifest field takes its default, and a newer format is flagged.
        val newer = ThemeArchive.importTheme(zip("theme.json" to """{"format": "calibre-reader-theme", "version": 2}"""))
        assertTrue(newer.newerFormat)
        // A manifest with only a format and a version gives an empty name, no font and the default
        // settings.
        assertEquals("", newer.theme.name)
        assertNull(newer.theme.font)
        assertEquals(ReadingSettings.DEFAULT, newer.theme.settings)
    }
}
