/*
 * Tests how the Scroll page-turn style keeps a book's place, using a real LibraryController. The
 * first test builds a four-page PDF, saves a place and runs PageSnapshotCollectCoroutine over a
 * LazyListState. The saved place must stay as it is while the list is brought to it, and it is
 * written only after the reader stays a while and scrolls on. The second test saves the place of a
 * paragraph in view through ProgressIndexCollector, then lays the chapter out with a
 * ReaderController opened on that place. Saved places are controller state, so every record made
 * here is marked unread afterwards.
 */
package com.garrelia.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.text.AnnotatedString
import com.garrelia.core.epub.Book
import com.garrelia.core.epub.BookChapter
import com.garrelia.core.epub.HelpResource
import com.garrelia.core.epub.TocEntry
import com.garrelia.core.home.ReadingPace
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.AutoPageTurner
import com.garrelia.core.reader.ChapterPlace
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage

/** The place kept by the Scroll page-turn style: the page of a PDF in view, and the paragraph of a chapter in view. */
class ScrolledPlaceTest {
    /**
     * Saved places are written and read through this controller.
     */
    private val app = LibraryController()
    private val dir = createTempDirectory("scrolled-place").toFile()
    /**
     * Every record made by book(), so cleanUp can clear its saved place.
     */
    private val books = mutableListOf<BookRecord>()

    @AfterTest
    fun cleanUp() {
        books.forEach { app.markUnread(it.key) }
        dir.deleteRecursively()
    }

    /**
     * The record needs only an id and one file entry of the given format, and its link points at
     * no real file.
     */
    private fun book(id: String, format: BookFormat) =
        BookRecord(id = id, title = id, files = listOf(BookFile(format.name.uppercase(), format, "file:///nowhere/$id"))).also { books += it }

    @Test
    fun `scrolled pages keep the saved page while the book opens and write back the page the reader scrolls to`() = runBlocking {
        val file = File(dir, "four.pdf")
        PDDocument().use { doc -> repeat(4) { doc.addPage(PDPage()) }; doc.save(file) }
        val book = book("scrolled-pages-test", BookFormat.pdf)
        // For a PDF the chapter is the page index, so this saves page 2 at fraction 0.75 and time
        // 1_000. The at value shows whether the place was rewritten.
        app.saveReadingPlace(book, ReadingPlace(chapter = 2, fraction = 0.75, at = 1_000))
        PdfPageSource(file).use { source ->
            // The list shows its first page until it is brought to the saved one.
            val list = LazyListState()
            // Runs in this runBlocking scope, which the AutoPageTurner also uses, until
            // follow.cancel() at the end.
            val follow = launch {
                PageSnapshotCollectCoroutine(
                    source, 4, ReaderViewState(2), list, mutableStateOf(false), FullscreenController(), app, ReadingSession(book, book.files[0], file),
                    ReadingPace.Kind.pages, ViewerState(), AutoPageTurner(this), mutableStateOf(null), placeTracker(app, book),
                ).invokeWithScope()
            }
            delay(100)
            // Still the saved time, so opening the book did not overwrite the place.
            assertEquals(1_000L, app.getReadingPlace(book)?.at)
            list.requestScrollToItem(2)
            // Pushes the scroll request through the snapshot system, so the collector sees the new
            // index without a frame clock.
            Snapshot.sendApplyNotifications()
            delay(100)
            // Landing on the saved page right away is not taken as reading, so the place is
            // unchanged.
            assertEquals(1_000L, app.getReadingPlace(book)?.at)
            // Read a while, then scrolled on to the last page.
            delay(2_000)
            list.requestScrollToItem(3)
            Snapshot.sendApplyNotifications()
            // Polls every 20 ms, for up to two seconds, until the saved page index becomes 3.
            withTimeout(2_000) { while (app.getReadingPlace(book)?.chapter != 3) delay(20) }
            // Index 3 is the last of the four pages, and it is saved with fraction 1.0.
            assertEquals(1.0, app.getReadingPlace(book)?.fraction)
            // Stops the collector so runBlocking can return.
            follow.cancel()
        }
    }

    @Test
    fun `the paragraph in view of a scrolled chapter is its place in the book, and the book reopens on its page`() = runBlocking {
        val paragraphs = listOf("The mill stood by the river.", "Its wheel turned all day.", "At night the miller slept.", "The river froze.")
        var start = 0
        // Each character gets its place in the book's text. start moves on by the paragraph's
        // length plus one, so one separator is counted between paragraphs. The first paragraph is
        // 28 characters long and takes places 0 to 27, so the second starts at 29.
        val blocks = paragraphs.map { text -> TextBlock.Words(AnnotatedString(text), places = IntArray(text.length) { start + it }).also { start += text.length + 1 } }
        val record = book("scrolled-text-test", BookFormat.epub)
        val viewer = ViewerState()
        var beside: ChapterPlace? = null
        // Records the chapter place the viewer is sent to.
        viewer.onNavigate = { beside = it }
        // The second paragraph of the third of three chapters is first in view.
        ProgressIndexCollector(blocks, app, ReadingSession(record, record.files[0], File(dir, "mill.epub")), 3, viewer, mutableIntStateOf(2)).emit(1)
        val place = app.getReadingPlace(record)!!
        assertEquals(listOf(2, 1), listOf(place.chapter, place.item))
        // The expected numbers follow from the second of four paragraphs being a quarter into
        // chapter 2 of 3: (2 + 0.25) / 3 = 0.75 of the book. The viewer is told ChapterPlace(2, 3,
        // 0.25).
        assertEquals(0.75, place.fraction)
        assertEquals(ChapterPlace(2, 3, 0.25), beside)
        val epub = object : Book {
            override val name: String? = "The Mill"
            override val spine = List(3) { BookChapter("ch$it.xhtml") }
            override val toc: List<TocEntry> = emptyList()
            override fun getResource(path: String): HelpResource? = null
            override fun close() {}
        }
        // The controller is opened on the saved chapter, item and scroll.
        val reader = ReaderController(epub, ScrollCommand.Place(place.chapter, place.item, place.scroll))
        // A stub measurer that gives every block the same single line, whatever the width.
        val measurer = TextFlowLayout.LineMeasurer { block, _ -> LineLayoutInfo(floatArrayOf(0f), floatArrayOf(10f), intArrayOf(0), block.text.length) }
        reader.onLaidOut(
            TextFlowLayout.layout(
                chapter = 2, chapterBlocks = blocks, blockWidth = 300, pageHeight = 15, gap = 0f, measurer = measurer,
                listIndentPx = { 0 }, pictureSize = { null }, maxScale = 1f, ruleHeight = 5f, chapterTag = null, cssBase = 1f, noteHeight = { _, _ -> null },
            ),
        )
        // With this line and a page height of 15, item 1 is expected on page 1, and the reader
        // opens there.
        assertEquals(1, reader.layout?.findPageIndex(1))
        assertEquals(1, reader.page)
    }
}
