package com.garrelia.stubs

import com.garrelia.core.media.MediaMetadataOptions
import com.garrelia.core.media.MediaMetadataParser
import com.garrelia.core.media.MediaMetadataQuery
import com.garrelia.core.media.MediaType
import com.garrelia.core.media.MetadataSource
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/** Media look-ups through the program's MediaMetadataParser, against the web stand-ins. */
class MediaStandInTest {
    companion object {
        @JvmStatic @BeforeAll fun point() = WebStandIns.point()
        @JvmStatic @AfterAll fun restore() = WebStandIns.restore()
    }

    /**
     * JUnit makes a new instance for each test, so each test gets its own parser.
     */
    private val parser = MediaMetadataParser()

    @Test
    fun `a MusicBrainz album look-up finds the release, then its tracks and cover`() = runBlocking<Unit> {
        val query = MediaMetadataQuery(MediaType.album, "Kind of Blue", "Miles Davis", null, null)
        // The search gives the release's creators, year and publisher; tracks need the enrich call
        // that follows.
        val outcome = parser.findMatch(MetadataSource.musicBrainz, query, MediaMetadataOptions())
        assertNull(outcome.failure)
        val hit = outcome.results.single()
        assertEquals(listOf("Miles Davis"), hit.creators)
        assertEquals(1959, hit.year)
        assertEquals("Columbia", hit.publisher)
        // enrich takes the search hit and fills in its track list.
        val full = parser.enrich(hit, MediaMetadataOptions())
        assertEquals(listOf("So What", "Freddie Freeloader", "Blue in Green", "All Blues", "Flamenco Sketches"), full.tracks!!.map { it.title })
        // Lengths come in milliseconds and are kept in seconds.
        assertEquals(562.0, full.tracks!!.first().duration)
        // The cover address from the search hit must download.
        assertNotNull(parser.downloadBytes(hit.coverURL!!))
    }

    @Test
    fun `a key TMDb does not know is reported as refused, not as unreachable`() = runBlocking<Unit> {
        val query = MediaMetadataQuery(MediaType.movie, "Metropolis", "", null, null)
        // An unknown key gives a failure text and no exception.
        val outcome = parser.findMatch(MetadataSource.tmdb, query, MediaMetadataOptions(tmdbKey = "not-a-key"))
        assertEquals("TMDB refused the key.", outcome.failure)
        val found = parser.findMatch(MetadataSource.tmdb, query, MediaMetadataOptions(tmdbKey = "wstub-tmdb-key"))
        assertEquals(listOf(1927), found.results.map { it.year })
    }
}
