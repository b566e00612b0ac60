/*
 * Checks MediaNameParser, which reads episode and film details from file paths, and MediaNFO,
 * which reads NFO XML documents. Episodes are taken from SxxEyy and NxNN patterns. For films,
 * quality tags are dropped, while the year and the part number are kept. A folder's year counts
 * only when the folder names the same film. NFO parsing gives kind, title, runtime, genres,
 * people, ids and year, or null for malformed XML.
 */
package com.garrelia.core.media

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class MediaNamesTest {
    @Test
    fun `episodes are read from SxxEyy and from season folders`() {
        // S02E05 gives season 2 and episode 5; the title words and "1080p" after it are ignored.
        val e = MediaNameParser.parseEpisode("/tv/Some Show (2010)/Season 02/Some.Show.S02E05.The.Title.1080p.mkv")!!
        assertEquals(2, e.season)
        assertEquals(5, e.number)
        // The "3x07" form gives season 3, episode 7.
        val x = MediaNameParser.parseEpisode("/tv/Show/Show 3x07.avi")!!
        assertEquals(3, x.season)
        assertEquals(7, x.number)
    }

    @Test
    fun `films lose quality tags and keep year and part`() {
        // "1080p" is dropped, the year comes from ".1999" and "cd2" gives part 2.
        assertEquals(MediaNameParser.Film("Movie", 1999, 2), MediaNameParser.parseFilm("/films/Movie.1999.1080p.cd2.mkv"))
        // The year comes from the parent folder, whose title matches the file.
        assertEquals(1984, MediaNameParser.parseFilm("/films/Brazil (1984)/Brazil.mkv")!!.year)
        // The folder names a different film, so its year is not used.
        assertNull(MediaNameParser.parseFilm("/films/Other (1984)/Brazil.mkv")!!.year)
    }

    @Test
    fun `nfo documents give title, people, ids and year`() {
        val nfo = """<?xml version="1.0" encoding="UTF-8"?>
            <movie>
              <title>Brazil</title>
              <plot>A clerk.</plot>
              <runtime>142</runtime>
              <genre>Comedy</genre><genre>Drama</genre>
              <director>Terry Gilliam</director>
              <uniqueid type="imdb">tt0088846</uniqueid>
              <actor><name>Jonathan Pryce</name><role>Sam Lowry</role></actor>
              <premiered>1985-02-20</premiered>
            </movie>""".trimIndent()
        // parse takes raw bytes and returns null when it cannot read them.
        val parsed = MediaNFO.parse(nfo.toByteArray())!!
        assertEquals("movie", parsed.kind)
        assertEquals("Brazil", parsed.title)
        assertEquals(142, parsed.runtimeMinutes)
        assertEquals(listOf("Comedy", "Drama"), parsed.genres)
        assertEquals(listOf("Terry Gilliam"), parsed.directors)
        assertEquals("tt0088846", parsed.identifiers["imdb"])
        assertEquals("Jonathan Pryce", parsed.cast.single().name)
        // The year is taken from the premiered date.
        assertEquals(1985, parsed.year)
    }

    @Test
    fun `a broken nfo gives nothing`() {
        // The title element is never closed, so the XML is malformed.
        assertNull(MediaNFO.parse("<movie><title>x</movie>".toByteArray()))
    }
}
