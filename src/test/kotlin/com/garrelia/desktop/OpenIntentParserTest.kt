package com.garrelia.desktop

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

/** The command line's files and links, as the start hands them on. */
class OpenIntentParserTest {
    @Test
    fun `files, file links and app links are told apart and options are dropped`() {
        val opened = OpenIntentParser.parseOpenArgs(
            listOf("--self-check", "book.epub", "", "CalibreWebReader:open?id=1", "file:///tmp/a%20b.pdf", "file:bad uri"),
        )
        assertEquals(listOf(File("book.epub").absoluteFile, File("/tmp/a b.pdf")), opened.files)
        // Links are kept exactly as given.
        assertEquals(listOf("CalibreWebReader:open?id=1"), opened.links)
    }
}
