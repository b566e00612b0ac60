/*
 * Checks how DeepLinkParser turns app links into spoken commands by host and query, and how it
 * decodes percent escapes. A book link needs an id. Other hosts map to continue, find or open-app
 * commands. Escapes that cannot be decoded are left as written.
 */
package com.garrelia.core.siri

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DeepLinkParserTest {
    @Test
    fun `book links open the book to read or to listen`() {
        // %1F decodes to the unit separator inside the book id.
        assertEquals(SpokenCommand.Read("lib\u001F42"), DeepLinkParser.parse("calibrewebreader://book?id=lib%1F42"))
        // The scheme matches in any case, and works without the two slashes.
        assertEquals(SpokenCommand.Listen("7"), DeepLinkParser.parse("CalibreWebReader:book?listen=1&id=7"))
        // Only the exact value 1 selects listening.
        assertEquals(SpokenCommand.Read("7"), DeepLinkParser.parse("calibrewebreader://book?id=7&listen=yes"))
        // Without an id there is no command, even when listen is set.
        assertNull(DeepLinkParser.parse("calibrewebreader://book?listen=1"))
        // Any other scheme gives null.
        assertNull(DeepLinkParser.parse("https://book?id=7"))
    }

    @Test
    fun `other hosts continue, find or just open the app`() {
        assertEquals(SpokenCommand.ContinueReadingAloud, DeepLinkParser.parse("calibrewebreader://continue?aloud=1"))
        // A q made only of spaces counts as no query and means continue reading.
        assertEquals(SpokenCommand.ContinueReading, DeepLinkParser.parse("calibrewebreader://read?q=%20%20"))
        // The plus is swapped for %20 before parsing, so the decoded query keeps its space and
        // accented letters.
        assertEquals(SpokenCommand.FindToRead("café crème"), DeepLinkParser.parse("calibrewebreader://read?q=caf%C3%A9+cr%C3%A8me".replace("+", "%20")))
        assertEquals(SpokenCommand.FindToListen("dune"), DeepLinkParser.parse("calibrewebreader://listen?q=dune"))
        // The feature name is given in words and is matched in any case.
        assertEquals(SpokenCommand.ContinueReadingAloud, DeepLinkParser.parse("calibrewebreader://feature?name=Read%20aloud"))
        assertEquals(SpokenCommand.ContinueListening, DeepLinkParser.parse("calibrewebreader://feature?name=listen%20to%20a%20book"))
        // An unknown host, or no host at all, just opens the app.
        assertEquals(SpokenCommand.OpenApp, DeepLinkParser.parse("calibrewebreader://settings"))
        assertEquals(SpokenCommand.OpenApp, DeepLinkParser.parse("calibrewebreader:"))
    }

    @Test
    fun `broken percent escapes are kept as written`() {
        assertEquals("100%", DeepLinkParser.decodeUrlComponent("100%"))
        assertEquals("%4", DeepLinkParser.decodeUrlComponent("%4"))
        // The bad %zz stays as written, while the valid %21 still decodes.
        assertEquals("%zz!", DeepLinkParser.decodeUrlComponent("%zz%21"))
    }
}
