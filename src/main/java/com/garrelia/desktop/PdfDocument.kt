/*
 * Exposes a loaded PDFBox document as a PagedBook. A page's title is its extracted text, which is
 * empty for rotated pages because non-strict extraction is used. The table of contents is read
 * from the outline on first access and reused afterwards.
 */
package com.garrelia.desktop

import com.garrelia.core.epub.PagedBook
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument

class PdfDocument(private val document: PDDocument) : PagedBook, AutoCloseable {

    override val pageCount: Int get() = document.numberOfPages

    override fun getPageTitle(index: Int): String =
        PdfTextExtractor.extractPageNotes(document, index, strict = false).text

    private val outlineLazy = lazy { loadOutline() }

    override val toc: List<PagedBook.TocEntry>
        get() = outlineLazy.value

    /**
     * This class never supplies page images as bytes.
     */
    override fun getPageBytes(pageIndex: Int, width: Int): ByteArray? = null

    override fun close() = document.close()

    private fun loadOutline(): List<PagedBook.TocEntry> =
        PdfNavigationExtractor.extractOutlineEntries(document)

    companion object {
        fun open(file: File): PdfDocument = PdfDocument(Loader.loadPDF(file))
    }
}
