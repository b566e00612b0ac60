package com.garrelia.stubs

import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.ReadingNote
import com.garrelia.core.notes.ExportedBook
import com.garrelia.core.notes.HttpTransport
import com.garrelia.core.notes.NoteRequest
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** Readwise and Notion exports through the program's NoteRequest, against the web stand-ins. */
class NotesStandInTest {
    companion object {
        @JvmStatic @BeforeAll fun point() = WebStandIns.point()
        @JvmStatic @AfterAll fun restore() = WebStandIns.restore()

        // The tokens the stand-ins' data (stubs/web/data/notes.json) gives its accounts.
        const val READWISE = "wstub-readwise-token"
        const val NOTION = "wstub-notion-token"
        /**
         * The Notion page under which exports are created and whose child pages are read back.
         */
        const val NOTES_PAGE = "6f1c2e0a54b74b8e9a5e3c1d7e2b9f10"
    }

    /**
     * One transport serves every request in a test.
     */
    private val client = HttpTransport()
    /**
     * One book with a single note, carrying both a quote and the reader's own text.
     */
    private val walden = ExportedBook(
        "Walden", listOf("Henry David Thoreau"),
        listOf(ReadingNote(bookId = "walden", format = BookFormat.epub, quote = "I went to the woods because I wished to live deliberately.",
            text = "Where I lived.")),
    )

    @Test
    fun `highlights exported to Readwise come back in its export`() = runBlocking<Unit> {
        // sendHighlights returns 1 for this single book with its single note.
        assertEquals(1, NoteRequest.sendHighlights(listOf(walden), READWISE, client))
        val all = NoteRequest.fetchHighlights(READWISE, client)
        val mine = all.single { it.title == "Walden" }
        assertEquals("I went to the woods because I wished to live deliberately.", mine.quote)
        assertEquals("Where I lived.", mine.note)
        assertEquals("Henry David Thoreau", mine.author)
        // The location comes back as the range 1..1.
        assertEquals(1..1, mine.location)
        // The account's books come two to a page, so this one is only there when paging went on.
        assertTrue(all.any { it.title == "The Souls of Black Folk" })
        // An unknown token is refused with an exception, unlike the media look-ups.
        assertFailsWith<NoteRequest.SyncError.Refused> { NoteRequest.fetchHighlights("not-a-token", client) }
    }

    @Test
    fun `a book exported to Notion is read back from the page's child pages`() = runBlocking<Unit> {
        // createPage returns a nullable address; it is expected here.
        val url = NoteRequest.createPage(walden, NOTION, NOTES_PAGE, client)!!
        // The page address joins the title and author with hyphens.
        assertTrue(url.startsWith("https://www.notion.so/Walden-Henry-David-Thoreau-"))
        val entries = NoteRequest.collectBlocks(NOTION, NOTES_PAGE, client)
        val mine = entries.single { it.title == "Walden" }
        assertEquals("Henry David Thoreau", mine.author)
        assertEquals("I went to the woods because I wished to live deliberately.", mine.quote)
        assertEquals("Where I lived.", mine.note)
        assertTrue(entries.any { it.title == "Moby-Dick" && it.quote == "Call me Ishmael." })
    }
}
