/*
 * Checks that cleanWatermarks keeps no copy of a PDF with no watermarks and throws CleanException
 * for a file that is not a PDF, and the messages describeCleanError gives. It also checks
 * ReaderViewState in paged mode: the page in view, jumps held within the book, and zoom measured
 * against fitScale. The temporary folder is deleted after each test.
 */
package com.garrelia.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableStateOf
import com.garrelia.core.model.BookRecord
import com.garrelia.core.pdf.PdfCleaner
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage

/** The PDF's copy without watermarks, and the page view's place in paged mode. */
class WatermarkAndViewTest {
    private val dir = createTempDirectory("clean").toFile()

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    @Test
    fun `a PDF without watermarks keeps no copy, an unreadable one says why`() {
        val plain = File(dir, "plain.pdf")
        // A single blank page has no watermark to remove.
        PDDocument().use { it.addPage(PDPage()); it.save(plain) }
        val book = BookRecord(id = "local-test-clean", title = "Plain")
        assertNull(cleanWatermarks(plain, book) {})
        // No copy named after the book id appears in the data directory's Unwatermarked folder.
        assertFalse(File(File(AppDirectories.dataDir, "Unwatermarked"), "local-test-clean.pdf").exists())

        val junk = File(dir, "junk.pdf").apply { writeText("no pdf here") }
        val error = assertFailsWith<PdfCleaner.CleanException> { cleanWatermarks(junk, book) {} }
        assertEquals("This PDF could not be read.", describeCleanError(error))
        // For other errors, the exception's own message is passed through.
        assertEquals("disk full", describeCleanError(IllegalStateException("disk full")))
    }

    @Test
    fun `in paged mode the page in view is the pager's, and a jump stays within the book`() {
        val view = ReaderViewState(3)
        val paged = mutableStateOf(true)
        // In paged mode the index comes from the state's page, 3, not from the empty list state.
        assertEquals(3, view.findPageIndex(LazyListState(), paged))
        view.scrollToPage(10, CoroutineScope(Dispatchers.Unconfined), paged, LazyListState(), 42)
        // A jump to 42 in a ten-page book lands on the last index, 9.
        assertEquals(9, view.page)
        view.scrollToPage(10, CoroutineScope(Dispatchers.Unconfined), paged, LazyListState(), -5)
        // A negative target lands on the first page.
        assertEquals(0, view.page)
    }

    @Test
    fun `a page counts as zoomed only once it is more than a hair past its fitted size`() {
        val view = ReaderViewState(0)
        view.fitScale = 1f
        view.scale = 1.005f
        // 1.005 is only a hair above the fit of 1.0, so it does not count as zoomed.
        assertFalse(view.isZoomed())
        view.scale = 2f
        assertTrue(view.isZoomed())
        // A page fitted to a tall view's width is judged against that fit.
        view.fitScale = 1.6f
        view.scale = 1.6f
        // 1.6 is above 1, but it equals the fit, so it is not zoomed.
        assertFalse(view.isZoomed())
    }
}
