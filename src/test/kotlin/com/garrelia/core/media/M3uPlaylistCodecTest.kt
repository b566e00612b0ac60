/*
 * Checks that M3uPlaylistCodec writes a named playlist and reads it back unchanged. It also reads
 * a hand-written playlist with CRLF line ends, an EXTINF line and an unknown directive.
 * PlaylistEntry holds the path, title, artist and duration.
 */
package com.garrelia.core.media

import com.garrelia.core.media.M3uPlaylistCodec.PlaylistEntry
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class M3uPlaylistCodecTest {
    @Test
    fun `a playlist survives writing and reading back`() {
        val entries = listOf(
            PlaylistEntry("/music/Artist/01 Song.mp3", "Song", "Artist", 215.0),
            PlaylistEntry("relative/track%20two.flac", "Track Two", null, null),
        )
        // A full round trip: serialize, then parse the text it produced.
        val parsed = M3uPlaylistCodec.parse(M3uPlaylistCodec.serialize("Road trip", entries))
        assertEquals("Road trip", parsed.name)
        assertEquals(entries, parsed.entries)
        // fileName decodes the %20 in the last segment of the path.
        assertEquals("track two.flac", parsed.entries[1].fileName)
    }

    @Test
    fun `extinf artist splits at the first dash and non-positive durations are unknown`() {
        // The EXTINF duration of -1 should become null, the #EXTVLCOPT line should be skipped, and
        // "plain.mp3", which has no EXTINF line, should get no title.
        val parsed = M3uPlaylistCodec.parse("#EXTM3U\r\n#EXTINF:-1,A - B - C\r\n#EXTVLCOPT:x\r\nC:\\m\\a.mp3\r\nplain.mp3\r\n")
        assertEquals(PlaylistEntry("C:\\m\\a.mp3", "B - C", "A", null), parsed.entries[0])
        // The directories split on backslashes, nearest first.
        assertEquals(listOf("m", "C:"), parsed.entries[0].parentDirectories)
        assertNull(parsed.entries[1].title)
    }
}
