package com.garrelia.desktop

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import com.garrelia.core.epub.Book
import com.garrelia.core.epub.BookChapter
import com.garrelia.core.epub.HelpResource
import com.garrelia.core.epub.TocEntry
import com.garrelia.core.model.NoteDisplayStyle
import com.garrelia.core.model.NotePlacement
import com.garrelia.core.model.NoteStyle
import com.garrelia.core.notes.HtmlTextExtractor
import com.garrelia.core.reader.FlowMark
import com.garrelia.core.reader.TapZones
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * A reflowable book laid out in the app's own pages: a chapter's HTML parsed into blocks, the
 * blocks cut into pages, notes put into the text, and pages turned across chapters.
 */
class ReflowableReadingTest {
    private val chapterHtml = """
        <html><head><title>t</title><style>p { margin: 0 }</style></head><body>
        <h1>The Storm</h1>
        <p>One <b>two</b> three.</p>
        <ul><li>Listed item</li></ul>
        <hr/>
        <p><img src="../images/map.png" width="50%"/></p>
        <table><tr><td>Left</td><td>Right</td></tr></table>
        </body></html>
    """.trimIndent()

    /** Every line of a block is [lineHeight] px tall, [charsPerLine] characters to a line. */
    private fun measurer(lineHeight: Float = 10f, charsPerLine: Int = 10) = TextFlowLayout.LineMeasurer { block, _ ->
        val length = block.text.length
        val count = maxOf(1, (length + charsPerLine - 1) / charsPerLine)
        LineLayoutInfo(
            FloatArray(count) { it * lineHeight },
            FloatArray(count) { (it + 1) * lineHeight },
            IntArray(count) { it * charsPerLine },
            length,
        )
    }

    private fun layOut(chapter: Int, blocks: List<TextBlock>, pageHeight: Int, measure: TextFlowLayout.LineMeasurer = measurer()) =
        TextFlowLayout.layout(
            chapter = chapter, chapterBlocks = blocks, blockWidth = 300, pageHeight = pageHeight, gap = 0f,
            measurer = measure, listIndentPx = { 0 }, pictureSize = { 100 to 100 }, maxScale = 1f,
            ruleHeight = 5f, chapterTag = null, cssBase = 1f, noteHeight = { _, _ -> 20f },
        )

    private fun words(text: String, level: Int = 0) =
        TextBlock.Words(AnnotatedString(text), level = level, places = IntArray(text.length) { it })

    @Test
    fun `a chapter's HTML becomes blocks whose words map back to the chapter's plain text`() {
        val blocks = HtmlTextParser.parseHtml(chapterHtml, "text/ch1.xhtml")
        val heading = assertIs<TextBlock.Words>(blocks[0])
        assertEquals("The Storm", heading.text.text)
        assertEquals(1, heading.level)
        val paragraph = assertIs<TextBlock.Words>(blocks[1])
        assertEquals("One two three.", paragraph.text.text)
        // The list item is indented and gets a bullet that stands nowhere in the book's text.
        val item = assertIs<TextBlock.Words>(blocks[2])
        assertEquals(1, item.indent)
        assertTrue(item.text.text.endsWith("Listed item"))
        assertTrue(blocks.any { it == TextBlock.Rule })
        val picture = blocks.filterIsInstance<TextBlock.Picture>().single()
        assertEquals("images/map.png", picture.path)
        assertEquals(Extent.Share(0.5f), picture.width)
        // A simple table row is one block, its cells side by side.
        val row = blocks.filterIsInstance<TextBlock.Words>().last()
        assertTrue(row.row)
        // Words chosen in the block map to the same words of the plain text, and back.
        val plain = HtmlTextExtractor.toPlainText(chapterHtml)
        val two = paragraph.text.text.indexOf("two")
        val (start, end) = assertNotNull(HtmlTextParser.sourceSpan(paragraph, two, two + 3))
        assertEquals("two", plain.substring(start, end))
        assertEquals(two..two + 2, ColumnText.flowMarkToText(paragraph, start, end))
        assertNull(ColumnText.flowMarkToText(heading, start, end))
        assertEquals(4..6, ColumnText.wordsAround("One two three.", 5, 6))
    }

    @Test
    fun `a picture drawn by an svg inside a paragraph is kept`() {
        val html = "<html><body><p><svg><image xlink:href=\"../images/cover.jpg\"/></svg></p><p>After.</p></body></html>"
        val blocks = HtmlTextParser.parseHtml(html, "text/ch1.xhtml")
        assertEquals("images/cover.jpg", blocks.filterIsInstance<TextBlock.Picture>().single().path)
    }

    @Test
    fun `pages break between lines, a heading goes with the text after it, and offsets find their page`() {
        // Three lines fit a page 35 px tall.
        val long = words("a".repeat(50))
        val laid = layOut(0, listOf(long), pageHeight = 35)
        assertEquals(2, laid.pageCount)
        assertEquals(listOf(0 to 2, 3 to 4), laid.pages.map { page -> page.single().let { it.firstLine to it.lastLine } })
        assertEquals(1, laid.findPageForOffset(30))
        assertEquals(0..29, laid.getRangeForPage(0))
        // A heading that would end a page with no line of its text after it starts the next one.
        val blocks = listOf(words("x".repeat(20)), words("Heading", level = 2), words("y".repeat(20)))
        val headed = layOut(0, blocks, pageHeight = 35)
        assertEquals(listOf(0), headed.pages[0].map { it.block })
        assertEquals(listOf(1, 2), headed.pages[1].map { it.block }.distinct())
        // A chapter with nothing to show still has one page.
        assertEquals(1, layOut(0, emptyList(), pageHeight = 35).pageCount)
    }

    @Test
    fun `notes go into the text as inline words, markers and cards, and the places shift with them`() {
        val base = listOf(words("Alpha beta gamma."))
        val inline = FlowMark("n1", 6, 10, "", NoteStyle(shape = NoteDisplayStyle.inline), text = "greek")
        val card = FlowMark("n2", 0, 5, "", NoteStyle(shape = NoteDisplayStyle.sticky), text = "first")
        val out = NoteSpanFactory.insertNotes(base, listOf(inline, card), NotePlacement.paragraphAfter, { SpanStyle() }, { SpanStyle() })
        val text = assertIs<TextBlock.Words>(out[0])
        assertTrue(text.text.text.startsWith("Alpha beta\u2009greek\u2009"), text.text.text)
        // The inserted words stand nowhere in the book's text; the words after them keep their places.
        val places = assertNotNull(text.places)
        assertEquals(-1, places[10])
        assertEquals(11, places[text.text.text.indexOf("gamma")])
        assertEquals("n1", NoteSpanFactory.findAnnotationAt(text.text, 11)?.second)
        // The sticky note becomes a card after its paragraph.
        val noteCard = assertIs<NoteCardBlock>(out[1])
        assertEquals("n2", noteCard.mark.noteId)
    }

    private class ThreeChapters : Book {
        override val name: String? = "Test"
        override val spine = listOf(BookChapter("a.xhtml"), BookChapter("b.xhtml"), BookChapter("c.xhtml"))
        override val toc: List<TocEntry> = emptyList()
        var closed = 0
        override fun getResource(path: String): HelpResource? = null
        override fun close() { closed++ }
    }

    @Test
    fun `pages turn across chapters, and a move waits until its chapter is laid out`() {
        val book = ThreeChapters()
        val reader = ReaderController(book, ScrollCommand.Start(0))
        assertTrue(reader.isMoving)
        reader.onLaidOut(layOut(0, listOf(words("a".repeat(50))), pageHeight = 35))
        assertEquals(0, reader.page)
        assertTrue(reader.turn(1))
        assertEquals(1, reader.page)
        // Past the chapter's last page comes the next chapter's first.
        assertTrue(reader.turn(1))
        assertEquals(1, reader.chapter)
        assertNull(reader.layout)
        // A layout of the chapter left behind comes too late and is dropped.
        reader.onLaidOut(layOut(0, listOf(words("a".repeat(50))), pageHeight = 35))
        assertNull(reader.layout)
        reader.onLaidOut(layOut(1, listOf(words("b".repeat(20))), pageHeight = 35))
        assertEquals(0, reader.page)
        // Before the first page comes the previous chapter's last.
        assertTrue(reader.turn(-1))
        reader.onLaidOut(layOut(0, listOf(words("a".repeat(50))), pageHeight = 35))
        assertEquals(0, reader.chapter)
        assertEquals(1, reader.page)
        // A jump within the chapter shown goes at once; at the book's start nothing moves back.
        reader.goTo(ScrollCommand.Offset(0, 5))
        assertEquals(0, reader.page)
        assertEquals(false, reader.turn(-1))
        assertEquals(false, reader.canMove(-1))
        reader.dispose()
        assertEquals(1, book.closed)
    }

    @Test
    fun `a chapter laid out again keeps the words at the top of the page in view, and a saved place reopens`() {
        val text = words("w".repeat(100))
        val reader = ReaderController(ThreeChapters(), ScrollCommand.Place(0, 0, 0.5))
        // Ten pages of one line each: the saved place half-way through opens page 5.
        reader.onLaidOut(layOut(0, listOf(text), pageHeight = 10))
        assertEquals(5, reader.page)
        // Bigger pages (a smaller font): the page that holds offset 50 is shown, not page 5.
        reader.onLaidOut(layOut(0, listOf(text), pageHeight = 35))
        assertEquals(1, reader.page)
        assertEquals(0..0, reader.getRange())
    }

    @Test
    fun `a selection across blocks runs from the earlier place to the later, widened to whole words`() {
        val first = TextBlock.Words(AnnotatedString("one two"), places = IntArray(7) { it })
        val second = TextBlock.Words(AnnotatedString("three four"), places = IntArray(10) { 8 + it })
        // Dragged backwards from "four" to "two", the range is the same as forwards.
        assertEquals(4 to 18, GestureBinder.between(second, 7, first, 5))
        assertEquals(4 to 18, GestureBinder.between(first, 5, second, 7))
        // The held words' menu: the optional actions stand between Translate and Copy.
        assertEquals(
            listOf("Highlight", "Add Note", "Translate", "Read Aloud from Here", "Copy", "Look Up"),
            SelectionMenu.actionsFor(readAloud = true, play = false, explain = false).map { it.labelKey },
        )
    }

    @Test
    fun `a tap near the side turns the page only with Tap to Turn Pages on, the other way when pages turn reversed`() {
        // As the reader asks: the tap's place, the page's width, the setting, never scrolled, the direction.
        assertEquals(TapZones.TapAction.Controls to 0, TapZones.resolve(980.0, 1000.0, false, false, 1))
        assertEquals(TapZones.TapAction.Turn to 1, TapZones.resolve(980.0, 1000.0, true, false, 1))
        assertEquals(TapZones.TapAction.Turn to 1, TapZones.resolve(20.0, 1000.0, true, false, -1))
        assertEquals(TapZones.TapAction.Controls to 0, TapZones.resolve(500.0, 1000.0, true, false, 1))
    }
}
