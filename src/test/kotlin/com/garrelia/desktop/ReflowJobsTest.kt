package com.garrelia.desktop

import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.ReadingNote
import com.garrelia.core.notes.NoteAnchors
import com.garrelia.core.reader.AutoPageTurner
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

/** The reflowable reader's jobs: notes that follow their words, pages that turn by themselves. */
class ReflowJobsTest {
    @Test
    fun `a note follows its quoted words when the chapter's text shifts, and only then`() = runBlocking {
        val text = "An opening line added. The river ran past the mill. The river froze."
        fun note(id: String, start: Int, quote: String) =
            ReadingNote(id = id, bookId = "b", format = BookFormat.epub, quote = quote, chapterPath = "ch1.xhtml", rangeStart = start, rangeEnd = start + quote.length, updatedAt = 5)
        val notes = listOf(
            // Saved before the opening line came: now 23 characters further on.
            note("moved", 4, "river ran"),
            note("still", text.indexOf("froze"), "froze"),
            note("gone", 10, "a dam"),
        )
        val moved = NoteAnchors.applyMoves(SearchNotesLambda(notes, text).runSearch(this), notes)
        assertEquals(listOf("moved"), moved.map { it.id })
        assertEquals(text.indexOf("river ran"), moved.single().rangeStart)
        assertEquals(5, moved.single().updatedAt)
    }

    @Test
    fun `pages turn by themselves until the last one, a second faster or slower at a time`() = runBlocking {
        var page = 0
        val turner = AutoPageTurner(this).apply { continueCondition = { (page < 2).also { if (it) page++ } } }
        turner.adjust(1)
        assertEquals(29, turner.secondsPerPage)
        repeat(40) { turner.adjust(1) }
        assertEquals(1, turner.secondsPerPage)
        turner.start(speedMode = false)
        withTimeout(8_000) { while (turner.isRunning) delay(50) }
        assertEquals(2, page)
        assertFalse(turner.isRunning)
        // At a reading speed the turner keeps no timer: a page goes at the speed's pages a minute.
        turner.start(speedMode = true)
        assertEquals(13.0, turner.speedFactor)
        turner.stop()
    }
}
