/*
 * Checks MediaScanner on real folder trees built in a temporary directory. Each test creates empty
 * files with touch. A describer lambda builds MediaFile values from the tags the test supplies, in
 * place of reading real media. The scan groups files into plans: albums, series and films. The
 * tests then check kind, title, year, the order of tracks, the cover and counts of other or failed
 * files. One test calls buildLibrary directly with a list of files and a describer that fails for
 * one of them.
 */
package com.garrelia.core.media

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MediaImportTest {
    /**
     * A new temporary root for each test instance; cleanUp deletes it after every test.
     */
    private val root = createTempDirectory("media-import").toFile()

    @AfterTest
    fun cleanUp() {
        root.deleteRecursively()
    }

    /**
     * Creates the parent folders first, so nested paths like "Show/Season 01/..." can be written
     * in one call.
     */
    private fun touch(path: String, text: String = "x"): File =
        File(root, path).apply { parentFile.mkdirs(); writeText(text) }

    /** Describes a file from the tags the test gives for it; files without tags are films or sounds named only. */
    private fun describer(tags: Map<String, Map<String, String>>): (File) -> MediaFile? = { file ->
        val video = file.extension in setOf("mkv", "mp4")
        MediaFile(file, video, MediaTags(tags[file.name].orEmpty()), 60.0, hasPicture = false)
    }

    @Test
    fun `an album on two discs becomes one plan, in disc order, with its cover`() {
        // The files are created out of order, so the expected order has to come from the scanner's
        // sorting.
        touch("Band - Record (1999)/CD2/01 Fourth.mp3")
        touch("Band - Record (1999)/CD1/02 Second.mp3")
        touch("Band - Record (1999)/CD1/01 First.mp3")
        touch("Band - Record (1999)/cover.jpg")
        touch("Band - Record (1999)/notes.txt")
        // Only the first track has tags; the others must take their titles from their file names
        // with the leading number removed.
        val tags = mapOf("01 First.mp3" to mapOf("title" to "The First", "artist" to "Band"))
        // The progress callback is ignored.
        val scan = MediaScanner.scanFolders(listOf(root), null, describer(tags)) { _, _ -> }

        val plan = scan.plans.single()
        assertEquals(MediaType.album, plan.kind)
        // Title, author and year are expected to come from the folder name "Band - Record (1999)".
        assertEquals("Record", plan.title)
        assertEquals(listOf("Band"), plan.authors)
        assertEquals(1999, plan.year)
        assertEquals(listOf("The First", "Second", "Fourth"), plan.tracks.map { it.title })
        assertEquals(listOf(1, 1, 2), plan.tracks.map { it.disc })
        assertEquals("cover.jpg", plan.cover?.name)
        // The text file is neither media nor a picture nor an NFO.
        assertEquals(1, scan.others)
    }

    @Test
    fun `episodes join their show, whose nfo names it and casts it`() {
        touch("Show/Season 01/Show.S01E02.mkv")
        touch("Show/Season 01/Show.S01E01.mkv")
        touch("Show/Season 02/Show.S02E01.mkv")
        // The nfo sits at the root of the show, above the season folders.
        touch(
            "Show/tvshow.nfo",
            "<tvshow><title>The Show</title><premiered>2010-01-01</premiered>" +
                "<actor><name>Ann Example</name><role>Lead</role></actor></tvshow>",
        )
        val scan = MediaScanner.scanFolders(listOf(root), null, describer(emptyMap())) { _, _ -> }

        val plan = scan.plans.single()
        assertEquals(MediaType.series, plan.kind)
        assertEquals("The Show", plan.title)
        assertEquals(2010, plan.year)
        assertEquals("Ann Example", plan.cast.single().name)
        // Tracks are expected sorted by season, then by episode.
        assertEquals(listOf(1 to 1, 1 to 2, 2 to 1), plan.tracks.map { it.season to it.number })
        // The summary text should count the two season folders.
        assertTrue(MediaScanner.describeMedia(plan) { "$it" }.contains("2 seasons"))
    }

    @Test
    fun `films stand alone, parts of one film share a plan, and a kind can be forced`() {
        // The cd1 and cd2 markers make two parts of one film.
        touch("films/Movie.1999.cd1.mkv")
        touch("films/Movie.1999.cd2.mkv")
        touch("films/Other.2001.mkv")
        val describe = describer(emptyMap())
        val scan = MediaScanner.scanFolders(listOf(root), null, describe) { _, _ -> }
        val films = scan.plans.associateBy { it.title }
        assertEquals(setOf("Movie", "Other"), films.keys)
        // The part numbers come from the cd markers.
        assertEquals(listOf(1, 2), films.getValue("Movie").tracks.map { it.number })
        assertEquals(2001, films.getValue("Other").year)
        // Forced to series, the same files are read as episodes of one show per name.
        assertTrue(scan.filterPlans(MediaType.series).all { it.kind == MediaType.series })
    }

    @Test
    fun `files that cannot be described are reported, not planned`() {
        val good = touch("a/01 Song.mp3")
        val bad = touch("a/02 Broken.mp3")
        // The describer returns null for the broken file, and that should count as a failure, not
        // as a track.
        val scan = MediaScanner.buildLibrary(listOf(good, bad), emptyList(), emptyList(), null, { f ->
            if (f == bad) null else MediaFile(f, false, MediaTags(), null, false)
        })
        assertEquals(1, scan.failures.size)
        assertEquals(listOf("Song"), scan.plans.single().tracks.map { it.title })
        // No picture file sits beside the tracks, so there is no cover.
        assertNull(scan.plans.single().cover)
    }
}
