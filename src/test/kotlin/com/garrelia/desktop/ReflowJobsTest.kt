/*
 * Checks three reflowable-reader jobs, each run in a runBlocking scope. SearchNotesLambda searches
 * the chapter text for the notes' quotes, and NoteAnchors.applyMoves keeps only the notes that
 * moved. AutoPageTurner's pace and its continueCondition callback decide when pages turn. In the
 * Scroll style, annotationReload ties a ReadAloudCursor to a ReaderController laid out with a
 * fixed line measurer, and the spoken paragraph's index is published to a state.
 */
package com.garrelia.desktop

import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.ReadingNote
import com.garrelia.core.notes.NoteAnchors
import com.garrelia.core.reader.AutoPageTurner
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.AnnotatedString
import com.garrelia.core.epub.Book
import com.garrelia.core.epub.BookChapter
import com.garrelia.core.epub.HelpResource
import com.garrelia.core.epub.TocEntry
import com.garrelia.core.reader.ReadingSettings
import com.garrelia.core.reader.TextSegmenter
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.jvm.internal.Ref
import kotlin.test.assertTrue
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
        // The search runs in this scope, and only the notes whose quote now stands elsewhere come
        // back.
        val moved = NoteAnchors.applyMoves(SearchNotesLambda(notes, text).runSearch(this), notes)
        // "still" is already at its words and "gone" quotes words the text lacks, so neither is
        // returned.
        assertEquals(listOf("moved"), moved.map { it.id })
        // The start moves 4 + 23 = 27.
        assertEquals(text.indexOf("river ran"), moved.single().rangeStart)
        // Moving keeps updatedAt at 5.
        assertEquals(5, moved.single().updatedAt)
    }

    @Test
    fun `pages turn by themselves until the last one, a second faster or slower at a time`() = runBlocking {
        var page = 0
        // The condition allows two turns, counting each in page, and then returns false.
        val turner = AutoPageTurner(this).apply { continueCondition = { (page < 2).also { if (it) page++ } } }
        turner.adjust(1)
        // One step faster leaves 29 seconds per page.
        assertEquals(29, turner.secondsPerPage)
        repeat(40) { turner.adjust(1) }
        // Forty more steps stop at 1 second, the shortest pace.
        assertEquals(1, turner.secondsPerPage)
        turner.start(speedMode = false)
        // At one second a page, both turns fit well inside the 8 second limit.
        withTimeout(8_000) { while (turner.isRunning) delay(50) }
        assertEquals(2, page)
        // The turner stops itself once the condition returns false.
        assertFalse(turner.isRunning)
        // At a reading speed the turner keeps no timer: a page goes at the speed's pages a minute.
        turner.start(speedMode = true)
        assertEquals(13.0, turner.speedFactor)
        turner.stop()
    }

    @Test
    fun `in the Scroll style the list follows the voice to the paragraph spoken`() = runBlocking {
        val paragraphs = listOf("The mill stood by the river.", "Its wheel turned all day.", "At night the miller slept.")
        var start = 0
        // Each character's place counts on from the previous paragraph's end plus one for the
        // joining space: the starts are 0, 29 and 55, matching offsets in the joined text
        // segmented below.
        val blocks = paragraphs.map { text -> TextBlock.Words(AnnotatedString(text), places = IntArray(text.length) { start + it }).also { start += text.length + 1 } }
        // This book has one chapter, no table of contents and no resources.
        val book = object : Book {
            override val name: String? = "The Mill"
            override val spine = listOf(BookChapter("ch1.xhtml"))
            override val toc: List<TocEntry> = emptyList()
            override fun getResource(path: String): HelpResource? = null
            override fun close() {}
        }
        val reader = ReaderController(book, ScrollCommand.Start(0))
        // Every block is measured as a single 10 px line.
        val measurer = TextFlowLayout.LineMeasurer { block, _ ->
            LineLayoutInfo(floatArrayOf(0f), floatArrayOf(10f), intArrayOf(0), block.text.length)
        }
        reader.onLaidOut(
            TextFlowLayout.layout(
                chapter = 0, chapterBlocks = blocks, blockWidth = 300, pageHeight = 15, gap = 0f, measurer = measurer,
                listIndentPx = { 0 }, pictureSize = { null }, maxScale = 1f, ruleHeight = 5f, chapterTag = null, cssBase = 1f, noteHeight = { _, _ -> null },
            ),
        )
        // The voice is at the third paragraph's sentence.
        val silent = object : SpeechEngine {
            // The engine reports success and makes no sound.
            override fun speak(text: String, speed: Float) = true
            override fun stop() {}
        }
        val voice = ReadAloudCursor(this, voiceSupplier = { silent to null })
        val pieces = TextSegmenter.segment(paragraphs.joinToString(" "), languageCode = "en")
        // Reading starts at the first piece at or after offset 55, the third paragraph.
        voice.loadChapters(pieces, pieces.indexOfFirst { it.offset >= blocks[2].places!!.first() }, null, 0, "The Mill", false, "en")
        val spoken = mutableIntStateOf(-1)
        val shown = mutableIntStateOf(-1)
        // The array lets annotationReload leave its follow job in place for the test to cancel.
        val follow = arrayOf<Job>(Job())
        annotationReload(
            true, voice, LazyListScrollTracker(), LazyListState(), reader.pager, reader, Ref.ObjectRef(), shown, PageScroller(LazyListState(), FlowPageStyle(), ReadingSettings()),
            blocks, mutableStateOf(0 to blocks), follow, this, mutableStateOf(true), spoken, HashMap(),
        )
        // The text in view is there for the voice to go on into, and the list goes to the paragraph spoken.
        assertTrue(voice.isReady)
        // Paragraph index 2 is the third one, where the voice starts.
        assertEquals(2, spoken.intValue)
        // Cancels the follow job and closes the voice before the test's scope ends.
        follow[0].cancel()
        voice.close()
    }
}
