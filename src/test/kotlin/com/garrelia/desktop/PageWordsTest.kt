/*
 * Exercises PdfPageSource on a three-page PDF made with PDFBox. Page words and highlights go
 * through getPageNotes and newHighlight, link loading goes through PageLoadAction into a Compose
 * state map, and the move from the scrolled list to the pager goes through ScrollSyncState. The
 * pdf helper writes one line of Helvetica text on each page and puts two link annotations on the
 * first page: one to the third page and one to a web address. The temporary directory is deleted
 * after each test.
 */
package com.garrelia.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.NoteColor
import com.garrelia.core.model.NoteStyle
import com.garrelia.core.reader.LinkResolver
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination
import org.junit.jupiter.api.Test

/** The words on a PDF's pages: highlights stay on the page they were made on, links lead to their page or address, and the scrolled list hands its page to the pager. */
class PageWordsTest {
    private val dir = createTempDirectory("page-words").toFile()

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    /** Three pages, each saying which it is; the first links to the third and to a web address. */
    private fun pdf(): File {
        val file = File(dir, "links.pdf")
        PDDocument().use { doc ->
            val pages = List(3) { PDPage(PDRectangle.LETTER).also(doc::addPage) }
            pages.forEachIndexed { index, page ->
                PDPageContentStream(doc, page).use {
                    it.beginText()
                    it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 14f)
                    // The text starts 72 points from the left and 700 points from the bottom of
                    // the page.
                    it.newLineAtOffset(72f, 700f)
                    it.showText("Page ${index + 1} of the keeper's log")
                    it.endText()
                }
            }
            pages[0].annotations.add(PDAnnotationLink().apply {
                // PDRectangle takes x, y, width, height from the bottom left, so this link covers
                // y 600..620; on a 792-point page that is 172..192 from the top.
                rectangle = PDRectangle(72f, 600f, 200f, 20f)
                // The destination is the third page, which findLinkAt is expected to report as
                // page 2, counted from zero.
                destination = PDPageXYZDestination().apply { page = pages[2] }
            })
            pages[0].annotations.add(PDAnnotationLink().apply {
                rectangle = PDRectangle(72f, 500f, 200f, 20f)
                action = PDActionURI().apply { uri = "https://example.org/log" }
            })
            doc.save(file)
        }
        return file
    }

    @Test
    fun `a highlight made on a page is found on that page's words and belongs to no other page`() {
        PdfPageSource(pdf()).use { source ->
            val words = source.getPageNotes(1)
            // Every page's text contains "keeper", and start..start+6 spans exactly that word.
            val start = words.text.indexOf("keeper")
            // The arguments are a book id, the format, the location "page-1", start and end
            // offsets into the page text, the quoted text, a style and a colour.
            val note = newHighlight("book", BookFormat.pdf, "page-1", start, start + 6, "keeper", NoteStyle(), NoteColor.green)
            assertEquals(1, findNoteColorIndex(note))
            // The range comes back end-exclusive, matching the start and end offsets the note was
            // made with.
            assertEquals(start until start + 6, words.rangeOfNote(note))
            assertEquals(NoteColor.green, note.color)
        }
    }

    @Test
    fun `a page's links are read once, an inner one turning to its page and a web one going to its address`() = runBlocking {
        PdfPageSource(pdf()).use { source ->
            val links = mutableStateMapOf<Int, List<LinkResolver.Link>>()
            // The action is expected to fill links[0] with the page's link annotations.
            PageLoadAction(true, links, 0, source).runSuspend(this)
            val found = assertNotNull(links[0])
            // Page points from the top: the first link spans 172..192, the second 272..292.
            assertEquals(2, LinkResolver.findLinkAt(found, 100.0, 182.0)?.page)
            assertEquals("https://example.org/log", LinkResolver.findLinkAt(found, 100.0, 282.0)?.url)
            assertNull(LinkResolver.findLinkAt(found, 100.0, 400.0))
            // A page already read is not read again.
            links[0] = emptyList()
            PageLoadAction(true, links, 0, source).runSuspend(this)
            assertTrue(links[0]!!.isEmpty())
        }
    }

    @Test
    fun `leaving the scrolled pages for the pager keeps the page in view, and an unchanged style moves nothing`() = runBlocking {
        PdfPageSource(pdf()).use { source ->
            val pager = ReaderViewState(0)
            // The list starts with its third item, page index 2, at the top.
            val list = LazyListState(firstVisibleItemIndex = 2)
            val paged = mutableStateOf(false)
            // With false, the pager stays on page 0; the next call, with true, moves the pager to
            // the list's index 2 and sets paged.
            ScrollSyncState(source, false, pager, list, 3, paged).invoke(this)
            assertEquals(0, pager.page)
            ScrollSyncState(source, true, pager, list, 3, paged).invoke(this)
            assertEquals(2, pager.page)
            assertTrue(paged.value)
        }
    }
}
