package com.garrelia.desktop

import com.garrelia.core.epub.PagedBook
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.PDFTextStripper

private class PdfPageSource(private val document: PDDocument) : PagedBook {

    private val renderer = PDFRenderer(document)
    /**
     * A fixed "\n" keeps the text the same on every platform.
     */
    private val textStripper = PDFTextStripper().apply { lineSeparator = "\n" }

    override val pageCount: Int get() = document.numberOfPages

    override fun getPageBytes(index: Int, height: Int): ByteArray? {
        // Scale so that the longer side of the crop box matches the requested size.
        val box = document.getPage(index).cropBox
        // For example, a requested size of 1600 with a 600×800 crop box gives scale 2, so the
        // image is 1200×1600.
        val scale = height / maxOf(box.width, box.height)
        val image = renderer.renderImage(index, scale)
        return BookConverter.encodeJpeg(image!!, 0.75f)
    }

    override fun getPageTitle(index: Int): String {
        // The stripper counts pages from 1, so index 0 extracts page 1.
        textStripper.startPage = index + 1
        textStripper.endPage = index + 1
        val text = textStripper.getText(document)
        return text
    }

    /**
     * The outline is read once, on first access.
     */
    override val toc: List<PagedBook.TocEntry> by lazy { PdfNavigationExtractor.extractOutlineEntries(document) }
}
