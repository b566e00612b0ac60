/*
 * Integration tests for PdfNotebook, which writes ruled blank notebooks as PDF files and then
 * adds, removes, counts and sizes their pages in place. Each test writes into a fresh temporary
 * directory that is deleted afterwards. The files are checked two ways: the cross-reference table
 * is parsed by hand as text, and the document is loaded with PDFBox. The tests also cover the pure
 * helpers buildRules and pageSizeForScale, and a foreign PDF that the editing calls must refuse
 * without touching it.
 */
package com.garrelia.core.notebook

import java.io.File
import java.nio.file.Files
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PdfNotebookTest {
    /**
     * Created once per test instance, and removed with everything in it by cleanUp.
     */
    private val dir: File = Files.createTempDirectory("formats-notebook").toFile()

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    /** Every xref entry points at its object, and startxref at the table. */
    private fun assertCrossReferences(file: File) {
        // ISO-8859-1 maps each byte to one char, so string indices here equal byte offsets in the
        // file.
        val pdf = String(file.readBytes(), Charsets.ISO_8859_1)
        val start = Regex("""startxref\n(\d+)""").find(pdf)!!.groupValues[1].toInt()
        assertTrue(pdf.startsWith("xref\n", start))
        // Only in-use ("n") entries are matched, in table order, so the i-th offset is taken to
        // belong to object i + 1.
        val offsets = Regex("""(\d{10}) 00000 n \n""").findAll(pdf.substring(start)).map { it.groupValues[1].toInt() }.toList()
        offsets.forEachIndexed { i, offset -> assertTrue(pdf.startsWith("${i + 1} 0 obj\n", offset), "object ${i + 1}") }
    }

    @Test
    fun `a lined notebook grows and shrinks page by page`() {
        val file = File(dir, "notes/Notebook.pdf")
        // Scale 0.75 gives a height of 595.28 / 0.75 = 793.71 points on an A4-wide page.
        PdfNotebook.writeSinglePage(PageStyle.lined, 0.75, file)
        assertEquals(PageStyle.lined, PdfNotebook.detectStyle(file))
        assertEquals(listOf(595.28 to 793.71), PdfNotebook.readPageSizes(file))

        // Inserting at index 1 on a one-page file appends, so an index equal to the page count is
        // allowed.
        PdfNotebook.insertPage(1, file)
        PdfNotebook.insertPage(0, file)
        assertEquals(3, PdfNotebook.countPages(file))
        assertCrossReferences(file)
        Loader.loadPDF(file).use { document ->
            assertEquals(3, document.numberOfPages)
            assertEquals(595.28f, document.getPage(2).mediaBox.width, 0.01f)
            // Blank pages: nothing but ruling.
            assertEquals("", PDFTextStripper().getText(document).trim())
        }

        PdfNotebook.removePage(2, file)
        PdfNotebook.removePage(0, file)
        assertEquals(1, PdfNotebook.countPages(file))
        assertEquals(PageStyle.lined, PdfNotebook.detectStyle(file))
        // No temporary file is left beside the notebook.
        assertEquals(listOf("Notebook.pdf"), file.parentFile.list()!!.toList())
    }

    @Test
    fun `ruling follows the page style`() {
        // A4: lines from 24 mm down to 10 mm above the bottom, 8 mm apart.
        val lined = PdfNotebook.buildRules(PageStyle.lined, 595.28, 841.89)
        assertEquals(33, lined.size)
        assertEquals(68.03, lined.first().y1, 0.01)
        assertTrue(lined.last().y1 <= 841.89 - 28.34)
        // Squared: a 5 mm grid strictly inside the page.
        val squared = PdfNotebook.buildRules(PageStyle.squared, 100.0, 50.0)
        assertEquals(7 + 3, squared.size)
        assertTrue(squared.all { it.x1 > 0.0 || it.y1 > 0.0 })
        assertEquals(emptyList(), PdfNotebook.buildRules(PageStyle.plain, 595.28, 841.89))
        // Wide canvases are inverted and very tall ones clamped.
        assertEquals(595.28 to 1190.56, PdfNotebook.pageSizeForScale(2.0))
        assertEquals(595.28 to 1488.2, PdfNotebook.pageSizeForScale(0.3))
    }

    @Test
    fun `pages are refused where the notebook has none or would have none`() {
        val file = File(dir, "Squared.pdf")
        PdfNotebook.writeSinglePage(PageStyle.squared, 0.75, file)
        // With one page, index 2 is past the append position and index 1 is no page to remove, so
        // both fail with PageMissingException.
        assertFailsWith<NotebookException.PageMissingException> { PdfNotebook.insertPage(2, file) }
        assertFailsWith<NotebookException.PageMissingException> { PdfNotebook.removePage(1, file) }
        // Removing the only page fails with its own exception type, and the count stays 1.
        assertFailsWith<NotebookException.EmptyNotebookException> { PdfNotebook.removePage(0, file) }
        assertEquals(1, PdfNotebook.countPages(file))
    }

    @Test
    fun `a PDF that is no notebook is left alone`() {
        val other = File(dir, "other.pdf")
        // renderPdf returns the bytes without writing a file, so the test can alter the Creator
        // entry before saving.
        other.writeBytes(PdfNotebook.renderPdf(PageStyle.plain, listOf(300.0 to 400.0)))
        val text = String(other.readBytes(), Charsets.ISO_8859_1).replace("/Creator (", "/Creator (Other ")
        other.writeBytes(text.toByteArray(Charsets.ISO_8859_1))
        assertNull(PdfNotebook.detectStyle(other))
        assertFailsWith<NotebookException.NotPdfException> { PdfNotebook.insertPage(0, other) }
        // The failed insert leaves every byte of the foreign file as it was.
        assertEquals(text, String(other.readBytes(), Charsets.ISO_8859_1))
    }
}
