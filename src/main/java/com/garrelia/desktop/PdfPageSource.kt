/*
 * Serves a PDF to the reader UI. It renders whole pages, scaled pages, slices and thumbnails, and
 * supplies page text with glyph boxes, link annotations, the outline and search text. Page sizes
 * are read from crop boxes once at construction, with width and height swapped for pages rotated
 * by 90 or 270 degrees, and these sizes drive the page count and scaling. Rendering and text calls
 * lock on the document, and the per-page note and link caches are only touched while that lock is
 * held.
 */
package com.garrelia.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.garrelia.core.notes.BoxedText
import com.garrelia.core.reader.LinkResolver
import com.garrelia.core.reader.PdfOutlineEntry
import com.garrelia.core.search.TextPassage
import java.awt.image.BufferedImage
import com.garrelia.core.epub.PagedBook
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.PDFTextStripper

class PdfPageSource(private val document: PDDocument) : PageSource, PagedBook {
    constructor(file: File) : this(PdfLoader.openDocument(file))
    private val renderer = PDFRenderer(document)
    private val textStripper = PDFTextStripper().apply { lineSeparator = "\n" }

    private val pageSizes: List<Pair<Double, Double>> = try {
        document.pages.map { page ->
            val box = page.cropBox
            if (page.rotation % 180 == 0) box.width.toDouble() to box.height.toDouble()
            else box.height.toDouble() to box.width.toDouble()
        }
    } catch (e: Exception) {
        // The object is never built if this fails, so nothing else could close the document; it is
        // closed here before rethrowing.
        document.close()
        throw e
    }
    private val noteCache = HashMap<Int, BoxedText>()
    private val annotationCache = HashMap<Int, List<LinkResolver.Link>>()

    override val pageCount: Int get() = pageSizes.size

    /**
     * Out-of-range indices fall back to 612 x 792 points, which is US Letter size.
     */
    override fun getPageSize(index: Int): Pair<Double, Double> =
        pageSizes.getOrElse(index) { 612.0 to 792.0 }

    override fun renderPage(index: Int, scale: Float): ImageBitmap {
        synchronized(document) {
            // PDF units are 1/72 inch, so at scale 1 a 612-point-wide page renders 612/72 × 110 =
            // 935 pixels wide.
            val dpi = 110f * scale
            return renderer.renderImageWithDPI(index, dpi).toComposeImageBitmap()
        }
    }

    override fun renderPageScaled(index: Int, width: Int): ImageBitmap {
        synchronized(document) {
            val pageWidth = getPageSize(index).first
            // This gives pixels per point from the rotated crop-box width. For example, width 306
            // on a 612-point page gives 0.5. The floor of 0.01 keeps a zero width from producing a
            // zero scale.
            val pageScale  = (width / pageWidth).toFloat().coerceAtLeast(0.01f)
            return renderer.renderImage(index, pageScale).toComposeImageBitmap()
        }
    }

    override val supportsZoom: Boolean get() = true

    override fun renderSlice(
        pageIndex: Int, targetWidth: Int, targetHeight: Int,
        sliceLeft: Int, sliceTop: Int, sliceWidth: Int, sliceHeight: Int
    ): PageTile? {
        return renderPdfSlice(document, renderer, getPageSize(pageIndex), pageIndex, targetWidth, targetHeight, sliceLeft, sliceTop, sliceWidth, sliceHeight)
    }

    override fun getPageNotes(index: Int): BoxedText =
        synchronized(document) {
            // Non-strict extraction is cached, so rotated pages cache empty text.
            noteCache.getOrPut(index) { PdfTextExtractor.extractPageNotes(document, index, strict = false) }
        }

    override fun getPageLinks(index: Int): BoxedText =
        synchronized(document) {
            if (index !in 0 until pageCount) return@synchronized BoxedText("", emptyList())
            val cached = getPageNotes(index)
            // The fallback handles blank cached notes, such as those of rotated pages. Strict
            // extraction runs each time without caching, and its text is kept with a null box per
            // character, so callers get text without positions.
            if (!cached.isBlank) return@synchronized cached
            // Fall back to the page text without boxes
            val loose = PdfTextExtractor.extractPageNotes(document, index, strict = true)
            BoxedText(loose.text, List(loose.text.length) { null })
        }

    override fun getPageHighlights(index: Int): List<LinkResolver.Link> =
        synchronized(document) {
            annotationCache.getOrPut(index) {
                // Link annotations are extracted once per page and reused from the cache.
                PdfNavigationExtractor.extractPageLinks(document, index)
            }
        }

    /**
     * The outline is extracted again on every access.
     */
    override val chapters: List<PdfOutlineEntry> get() = synchronized(document) { PdfNavigationExtractor.extractOutline(document) }

    /**
     * Search uses strict extraction, so rotated pages are searchable even though their notes are
     * empty.
     */
    override suspend fun searchText(): List<TextPassage> = LinkResolver.searchPages(pageCount, ::extractPageText)

    override fun renderPageImage(index: Int, scale: Float): BufferedImage? =
        synchronized(document) {
            // A render failure returns null instead of throwing.
            runCatching { renderer.renderImage(index, scale, ImageType.RGB) }.getOrNull()
        }

    override fun close() = document.close()

    private fun extractPageText(page: Int): String =
        synchronized(document) { PdfTextExtractor.extractPageNotes(document, page, strict = true).text }

    override fun getPageBytes(index: Int, height: Int): ByteArray? {
        synchronized(document) {
            // Scale so that the longer side of the crop box matches the requested size.
            val box = document.getPage(index).cropBox
            // For example, height 200 on a 612 x 792 box gives 200/792 ≈ 0.253, which is about 155
            // x 200 pixels. The box is not adjusted for rotation here.
            val scale = height / maxOf(box.width, box.height)
            val image = renderer.renderImage(index, scale)
            return encodeJpeg(image!!, 0.75f)
        }
    }

    override fun getPageTitle(index: Int): String {
        synchronized(document) {
            // PDFBox page numbers are 1-based. The shared stripper is mutated, so its settings and
            // the extraction must stay inside the lock.
            textStripper.startPage = index + 1
            textStripper.endPage = index + 1
            return textStripper.getText(document)
        }
    }

    /**
     * The outline entries are read once, on first access.
     */
    override val toc: List<PagedBook.TocEntry> by lazy { PdfNavigationExtractor.extractOutlineEntries(document) }
}
