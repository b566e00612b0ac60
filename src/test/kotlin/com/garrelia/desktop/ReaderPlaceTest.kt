package com.garrelia.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.text.AnnotatedString
import com.garrelia.core.epub.Book
import com.garrelia.core.epub.BookChapter
import com.garrelia.core.epub.HelpResource
import com.garrelia.core.epub.TocEntry
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.ReadingSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The place kept across a new layout of the chapter shown: the Scroll list's top paragraph, the spread read. */
class ReaderPlaceTest {
    // Forty one-line paragraphs, 10 px a line: three lines a page with the bars, four without.
    private val blocks = run {
        var start = 0
        List(40) { i -> "Line $i.".let { text -> TextBlock.Words(AnnotatedString(text), places = IntArray(text.length) { start + it }).also { start += text.length + 1 } } }
    }
    private val book = object : Book {
        override val name: String? = "Lines"
        override val spine = listOf(BookChapter("lines.xhtml"))
        override val toc: List<TocEntry> = emptyList()
        override fun getResource(path: String): HelpResource? = null
        override fun close() {}
    }

    private fun layOut(height: Int) = TextFlowLayout.layout(
        chapter = 0, chapterBlocks = blocks, blockWidth = 300, pageHeight = height, gap = 0f,
        measurer = { block, _ -> LineLayoutInfo(floatArrayOf(0f), floatArrayOf(10f), intArrayOf(0), block.text.length) },
        listIndentPx = { 0 }, pictureSize = { null }, maxScale = 1f, ruleHeight = 5f, chapterTag = null, cssBase = 1f, noteHeight = { _, _ -> null },
    )

    // The Scroll style's list of the lines, one page or two side by side.
    private fun scrolledLines(app: LibraryController, record: BookRecord, reader: ReaderController, listState: LazyListState, twoPages: Boolean) =
        ImageComposeScene(600, 400) {
            CompositionLocalProvider(LocalAppState provides app) {
                ScrolledText(
                    app, ReadingSession(record, record.files[0], File("lines.txt")), null, book, reader, reader.layout!!,
                    PageFrame(600, 400, twoPages, if (twoPages) 300 else 600, 20, 20, 10, 10), rememberPageStyle(ReadingSettings(), false), emptyList(), emptyMap(), emptyList(),
                    BookFormat.txt, "lines.xhtml", "en", null, TextSelectionState(), mutableStateOf(null), listState, placeTracker(app, record), Ref.ObjectRef(),
                )
            }
        }

    @Test
    fun `in the Scroll style a new layout keeps the paragraph at the top of the list`() = runBlocking(Dispatchers.Main) {
        val app = LibraryController()
        val record = BookRecord(id = "scroll-place-test", title = "Lines", files = listOf(BookFile("TXT", BookFormat.txt, "file:/lines.txt")))
        val reader = ReaderController(book, ScrollCommand.Start(0))
        reader.onLaidOut(layOut(35))
        val listState = LazyListState()
        val scene = scrolledLines(app, record, reader, listState, twoPages = false)
        try {
            repeat(5) { scene.render() }
            // Line 5 at the top, the last line of the page of lines 3 to 5.
            listState.scrollToItem(5)
            repeat(5) { scene.render() }
            assertEquals(1, reader.page)
            // Bars hidden: four lines a page, line 5 on the page of lines 4 to 7, and still at the top.
            reader.onLaidOut(layOut(45))
            repeat(5) { scene.render() }
            assertEquals(5, listState.firstVisibleItemIndex)
            assertEquals(1, reader.page)
            // Bars shown again.
            reader.onLaidOut(layOut(35))
            repeat(5) { scene.render() }
            assertEquals(5, listState.firstVisibleItemIndex)
            assertEquals(1, reader.page)
        } finally {
            scene.close()
        }
    }

    @Test
    fun `in the Scroll style with two pages the list reopens at the paragraph kept`() = runBlocking(Dispatchers.Main) {
        val app = LibraryController()
        val record = BookRecord(id = "scroll-two-place-test", title = "Lines", files = listOf(BookFile("TXT", BookFormat.txt, "file:/lines.txt")))
        // Left at line 5, on the second page of the chapter's first spread.
        app.saveReadingPlace(record.key, ReadingPlace(chapter = 0, item = 5, scroll = 5.0 / 40))
        val reader = ReaderController(book, ScrollCommand.Place(0, 5, 5.0 / 40))
        reader.pager.pageSize = 2
        reader.onLaidOut(layOut(35))
        val listState = LazyListState()
        val scene = scrolledLines(app, record, reader, listState, twoPages = true)
        try {
            repeat(5) { scene.render() }
            assertEquals(5, listState.firstVisibleItemIndex)
        } finally {
            scene.close()
            app.markUnread(record.key)
        }
    }

    @Test
    fun `with the bars hidden the spread read stays in view, two pages side by side`() {
        val reader = ReaderController(book, ScrollCommand.Start(0))
        reader.pager.pageSize = 2
        reader.onLaidOut(layOut(35))
        // The spread of pages 5 and 6, lines 12 to 17.
        reader.goTo(ScrollCommand.Offset(0, blocks[12].places!!.first()))
        assertEquals(4, reader.page)
        // Bars hidden: line 12 opens the spread, and the lines read are all in view.
        reader.onLaidOut(layOut(45))
        assertEquals(reader.layout!!.findPageIndex(12), reader.page)
        assertTrue(reader.layout!!.findPageIndex(17) in reader.pager.visiblePageRange())
        // A page back turns a whole spread, so that no page is passed over.
        reader.turn(-1)
        assertEquals(reader.layout!!.findPageIndex(11), reader.page + 1)
    }

    @Test
    fun `a reader opened with the read-aloud bar laid out keeps its page when the bar goes`() {
        // Left without the bar on the page of lines 20 to 23, half through the chapter's ten pages.
        val reader = ReaderController(book, ScrollCommand.Place(0, 20, 0.5))
        // Opened with the bar: three lines a page, line 20 on the page of lines 18 to 20.
        reader.onLaidOut(layOut(35))
        assertEquals(6, reader.page)
        // ✕ on the bar: the page left again, not the one of lines 16 to 19.
        reader.onLaidOut(layOut(45))
        assertEquals(20, reader.getRange()?.first)
        // Two pages side by side, left on the right-hand page and opened without the bar at the spread of lines 16 to 23:
        // the bar shown by the reader's own speaker and gone again, the same spread.
        val spread = ReaderController(book, ScrollCommand.Place(0, 20, 0.5)).apply { pager.pageSize = 2 }
        spread.onLaidOut(layOut(45))
        spread.onLaidOut(layOut(35))
        spread.onLaidOut(layOut(45))
        assertEquals(4, spread.page)
    }
}
