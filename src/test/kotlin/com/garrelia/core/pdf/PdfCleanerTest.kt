/*
 * Checks PdfCleaner's watermark detection and removal on PDFs built on the fly. writePdf puts body
 * text on every page and a faint stamp on chosen pages, and lets a test add its own content. clean
 * then writes the target, and pageTexts reads back each page's text for exact comparison. A stamp
 * repeated on every page is removed, and so is a declared watermark even on a single page. The
 * same faint text on one page of four is left, and no output is written. Encrypted input and
 * non-PDF input fail with different CleanException reasons, and every file lives in a temporary
 * directory that cleanUp deletes after each test.
 */
package com.garrelia.core.pdf

import com.garrelia.desktop.PdfEngine
import java.io.File
import java.nio.file.Files
import org.apache.pdfbox.Loader
import org.apache.pdfbox.cos.COSDictionary
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.documentinterchange.markedcontent.PDPropertyList
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText
import org.apache.pdfbox.text.PDFTextStripper
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PdfCleanerTest {
    /**
     * Made when the test class is created; every source and target file of a test goes here.
     */
    private val dir: File = Files.createTempDirectory("formats-pdf").toFile()
    /**
     * One of the standard 14 fonts, so the generated files need no embedded font program.
     */
    private val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    /**
     * Each call opens and closes its own text object at x = 72 in 12-point type, so each string
     * sits on its own line at the given height.
     */
    private fun text(stream: PDPageContentStream, value: String, y: Float) {
        stream.beginText()
        stream.setFont(font, 12f)
        stream.newLineAtOffset(72f, y)
        stream.showText(value)
        stream.endText()
    }

    /**
     * A PDF whose pages carry their own body text; [faintOn] pages also carry the same faint
     * stamp (fill alpha 0.3).
     */
    private fun writePdf(name: String, pages: Int, faintOn: Set<Int>, build: (PDDocument, PDPage, PDPageContentStream, Int) -> Unit = { _, _, _, _ -> }): File {
        val file = File(dir, name)
        PDDocument().use { document ->
            document.documentInformation.title = "Report"
            for (i in 0 until pages) {
                val page = PDPage()
                document.addPage(page)
                PDPageContentStream(document, page).use { stream ->
                    text(stream, "Body of page ${i + 1}", 700f)
                    // Only pages whose zero-based index is in faintOn get the stamp; for example,
                    // setOf(2) in a 4-page file stamps the third page only.
                    if (i in faintOn) {
                        // The alpha is set inside a saved graphics state and restored afterwards,
                        // so whatever the build callback draws next is opaque again.
                        stream.saveGraphicsState()
                        stream.setGraphicsStateParameters(PDExtendedGraphicsState().apply { nonStrokingAlphaConstant = 0.3f })
                        text(stream, "Licensed copy", 400f)
                        stream.restoreGraphicsState()
                    }
                    // The callback runs last, with the stream still open, so it can add marked
                    // content to the page and set the page's annotations.
                    build(document, page, stream, i)
                }
            }
            document.save(file)
        }
        return file
    }

    /**
     * Pages are 1-based here. Setting startPage = endPage = n limits the stripper to one page, and
     * trim drops the trailing line break so the results compare to plain strings.
     */
    private fun pageTexts(file: File): List<String> = Loader.loadPDF(file).use { document ->
        (1..document.numberOfPages).map { n ->
            PDFTextStripper().apply { startPage = n; endPage = n }.getText(document).trim()
        }
    }

    @Test
    fun `a faint stamp on every page is removed and the body kept`() {
        val source = writePdf("stamped.pdf", 3, setOf(0, 1, 2))
        assertTrue(PdfCleaner.hasWatermarks(source, PdfEngine))
        val target = File(dir, "out/clean.pdf")
        var progress = 0.0
        // The lambda keeps only the last progress value reported, which must end at 1.0; the label
        // "clean copy" is expected in parentheses after the title.
        val report = PdfCleaner.clean(source, target, PdfEngine, "clean copy") { progress = it }
        // There is one stamp per page, so removed equals the page count here.
        assertEquals(PdfCleaner.Report(pages = 3, removed = 3, pagesWithWatermarks = 3), report)
        assertEquals(1.0, progress)
        assertEquals(listOf("Body of page 1", "Body of page 2", "Body of page 3"), pageTexts(target))
        Loader.loadPDF(target).use { assertEquals("Report (clean copy)", it.documentInformation.title) }
        // The source file is left as it was: all three of its pages still carry the stamp.
        assertEquals(3, pageTexts(source).count { it.contains("Licensed copy") })
    }

    @Test
    fun `faint text on a single page of many is kept`() {
        // Faint text on just one page of four does not count as a watermark.
        val source = writePdf("note.pdf", 4, setOf(2))
        assertFalse(PdfCleaner.hasWatermarks(source, PdfEngine))
        val target = File(dir, "untouched.pdf")
        // With nothing to remove, clean returns null and does not create the target.
        assertNull(PdfCleaner.clean(source, target, PdfEngine, null, null))
        assertFalse(target.exists())
    }

    @Test
    fun `declared watermarks go even on a single page`() {
        // No faint stamp here; the only marks are the declared ones the callback adds.
        val source = writePdf("declared.pdf", 1, emptySet()) { document, page, stream, _ ->
            // Marked content whose properties name it a watermark, and a watermark annotation
            // beside a note that stays.
            val properties = COSDictionary().apply { setName(COSName.SUBTYPE, "Watermark") }
            stream.beginMarkedContent(COSName.getPDFName("Artifact"), PDPropertyList.create(properties))
            text(stream, "Draft", 300f)
            stream.endMarkedContent()
            val watermark = COSDictionary().apply {
                setName(COSName.TYPE, "Annot")
                setName(COSName.SUBTYPE, "Watermark")
            }
            page.annotations = listOf(PDAnnotation.createAnnotation(watermark), PDAnnotationText())
        }
        val target = File(dir, "declared-clean.pdf")
        val report = PdfCleaner.clean(source, target, PdfEngine, null, null)
        // Two removals on one page: the Watermark marked content and the Watermark annotation.
        assertEquals(PdfCleaner.Report(pages = 1, removed = 2, pagesWithWatermarks = 1), report)
        assertEquals(listOf("Body of page 1"), pageTexts(target))
        Loader.loadPDF(target).use { document ->
            val kept = document.getPage(0).annotations
            assertEquals(listOf("Text"), kept.map { it.subtype })
            // With a null label the title stays as it was.
            assertEquals("Report", document.documentInformation.title)
        }
    }

    @Test
    fun `locked and unreadable files are told apart`() {
        val locked = writePdf("locked.pdf", 1, setOf(0))
        // Re-saves the stamped file encrypted with a user password, so it cannot be opened without
        // one.
        Loader.loadPDF(locked).use { document ->
            document.protect(StandardProtectionPolicy("owner", "user", AccessPermission()).apply { encryptionKeyLength = 128 })
            document.save(locked)
        }
        val lockedError = assertFailsWith<PdfCleaner.CleanException> {
            PdfCleaner.clean(locked, File(dir, "a.pdf"), PdfEngine, null, null)
        }
        assertEquals(PdfCleaner.CleanException.Reason.locked, lockedError.reason)

        // Plain text with no PDF structure must give unreadable, not locked.
        val broken = File(dir, "broken.pdf").apply { writeText("not a PDF at all") }
        val brokenError = assertFailsWith<PdfCleaner.CleanException> {
            PdfCleaner.clean(broken, File(dir, "b.pdf"), PdfEngine, null, null)
        }
        assertEquals(PdfCleaner.CleanException.Reason.unreadable, brokenError.reason)
        // hasWatermarks answers false for such a file rather than throwing.
        assertFalse(PdfCleaner.hasWatermarks(broken, PdfEngine))
    }
}
