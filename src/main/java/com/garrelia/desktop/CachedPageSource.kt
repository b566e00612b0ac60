package com.garrelia.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.garrelia.core.reader.ChunkedSource
import com.garrelia.core.reader.PageRasterizer
import com.garrelia.core.reader.PdfReadErrors
import com.garrelia.core.reader.ReadException
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdfparser.PDFParser
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max

/**
 * [PageSource] for a PDF read through a [ChunkedSource] with PDFBox.
 *
 * One document is held open for the renders the reader asks for. A second document, opened on
 * first use from the same source, is used only to pre-render pages queued through
 * [prefetchPages], so that background work never contends with the visible renders.
 */
class CachedPageSource private constructor(
    /** Kept to open the second document used for background pre-rendering. */
    private val chunkedSource: ChunkedSource,
    /** The document held open for renders (see [renderSlice]). */
    private val document: PDDocument,
) : PageSource {

    /** Probed once at construction. */
    override val pageCount: Int = document.numberOfPages

    /**
     * Shares the document, so the renders in this class hold the document lock.
     */
    private val renderer = PDFRenderer(document)

    /** PDF-point (width, height) per page, computed lazily and cached. */
    private val pageSizes = ConcurrentHashMap<Int, Pair<Double, Double>>()

    /** Point size of a page (rotation-aware), cached; falls back to US-letter if a page won't load. */
    override fun getPageSize(pageIndex: Int): Pair<Double, Double> {
        // Lock-free fast path; entries are only ever stored fully computed.
        pageSizes[pageIndex]?.let { return it }
        // One page load at a time (PDFBox is not thread-safe per document) — a page enters the
        // cache only fully computed, so a concurrent call can't read a half-initialised entry.
        synchronized(document) {
            // Checked again under the lock: another caller may have filled this page while this
            // one waited.
            pageSizes[pageIndex]?.let { return it }
            val size = runCatching {
                val page = document.getPage(pageIndex)
                // A crop box with no width or height is treated as absent, so the media box is
                // used instead.
                val box = page.cropBox.takeIf { it.width > 0f && it.height > 0f } ?: page.mediaBox
                // The cropBox is the *unrotated* artwork box; /Rotate swaps the displayed
                // orientation (a 612×792 portrait page rotated 90° displays as 792 wide).
                val rotated = page.rotation % 180 != 0
                if (rotated) box.height.toDouble() to box.width.toDouble()
                else box.width.toDouble() to box.height.toDouble()
            }.getOrElse { 612.0 to 792.0 }
            // Only this locked block writes to the map, so the value returned is the one cached
            // for this page.
            return pageSizes.putIfAbsent(pageIndex, size) ?: size
        }
    }

    /** Renders a slice of a page for the given canvas size; delegates to [renderPdfSlice]. */
    override fun renderSlice(
        pageIndex: Int,
        offsetX: Int,
        offsetY: Int,
        sliceWidth: Int,
        sliceHeight: Int,
        canvasWidth: Int,
        canvasHeight: Int,
    ): PageTile? = renderPdfSlice(
        document, renderer, getPageSize(pageIndex), pageIndex,
        offsetX, offsetY, sliceWidth, sliceHeight, canvasWidth, canvasHeight,
    )

    /** Renders a whole page at 110 DPI times [scale]; null if rendering fails. */
    override fun renderPage(pageIndex: Int, scale: Float): ImageBitmap? =
        synchronized(document) {
            // PDF user space is 72 points per inch, so a scale of 2 renders at 220 DPI.
            runCatching { renderer.renderImageWithDPI(pageIndex, 110f * scale).toComposeImageBitmap() }
                .getOrNull()
        }

    /** Renders a whole page scaled so its width matches [targetWidth] pixels; null if rendering fails. */
    override fun renderPageScaled(pageIndex: Int, targetWidth: Int): ImageBitmap? {
        // Read before taking the lock; getPageSize takes the document lock on its own.
        val (w, _) = getPageSize(pageIndex)
        return synchronized(document) {
            // Scale factor from points to pixels: a 612-point page asked for 1224 pixels wide
            // renders at 2.0. The 0.01 floor keeps the scale positive when the target width is
            // zero or negative.
            val s = (targetWidth / w).toFloat().coerceAtLeast(0.01f)
            runCatching { renderer.renderImage(pageIndex, s).toComposeImageBitmap() }
                .getOrNull()
        }
    }

    override val supportsZoom: Boolean get() = true

    override fun close() {
        renderQueue.cancel()
        synchronized(document) {
            try {
                document.close()
            } catch (_: Throwable) {
            }
        }
        // Close the second document too, if it was opened.
        lazyDocument?.first?.let { runCatching { it.close() } }
    }

    /** Second document used only by [preloadPage]; opened on first use. */
    @Volatile
    private var lazyDocument: Pair<PDDocument, PDFRenderer>? = null

    /** Queues background pre-rendering of pages, each handled by [preloadPage]. */
    private val renderQueue = PageRasterizer { pageIndex -> preloadPage(pageIndex) }

    /** Queues [pages] for background pre-rendering; [onDone], if given, is handed to the queue. */
    fun prefetchPages(pages: List<Int>, onDone: (() -> Unit)? = null) {
        renderQueue.submit(pages, onDone)
    }

    /** Renders one page on the second document, opening it on first use, at a scale that makes
     *  the page's longer side 48 pixels; the image is discarded. Out-of-range pages are skipped. */
    private fun preloadPage(pageIndex: Int) {
        // The second document is opened once and reused for later pages.
        val (warm, warmRenderer) = lazyDocument ?: run {
            val opened = loadDocument(chunkedSource)
            val pair = opened to PDFRenderer(opened)
            lazyDocument = pair
            pair
        }
        if (pageIndex !in 0 until warm.numberOfPages) return
        val box = warm.getPage(pageIndex).cropBox
        // Divides by the longer side so the preview's longer edge is 48 pixels; a 612×792 crop box
        // gives 48/792 ≈ 0.061, about 37×48 pixels. The floor of 1 keeps a zero-size box from
        // dividing by zero.
        val scale = 48f / max(box.width, box.height).coerceAtLeast(1f)
        // The image is not kept; only the rendering work is wanted.
        warmRenderer.renderImage(pageIndex, scale, ImageType.RGB)
    }

    companion object {

        /** Opens [source] and checks the result with [PdfReadErrors]. On a failure the parsed
         *  document, if any, is closed and a [ReadException] is thrown. */
        fun open(source: ChunkedSource): CachedPageSource {
            // Tells an encrypted file apart from one that could not be parsed at all; both reach
            // classify, but only a password failure counts as having opened.
            var passwordFailure = false
            val document: PDDocument? = try {
                loadDocument(source)
            } catch (_: InvalidPasswordException) {
                passwordFailure = true
                null
            } catch (_: Exception) {
                null
            }
            val error = PdfReadErrors.errorFor(
                document != null || passwordFailure,
                passwordFailure,
                document?.numberOfPages ?: 0,
                if (document != null) hasXfaForm(document) else false,
            )
            if (error != null) {
                // The parsed document is closed before the error is thrown, so a rejected file is
                // not left open.
                runCatching { document?.close() }
                throw ReadException(error)
            }
            return CachedPageSource(source, document!!)
        }

        /** Parses [source] strictly, retrying in lenient mode if that fails; a password failure
         *  is rethrown as is. */
        private fun loadDocument(source: ChunkedSource): PDDocument =
            try {
                // Each attempt opens its own cursor, so the lenient retry does not continue from
                // wherever the strict parse stopped.
                PDFParser(ReaderRandomAccess(source.openCursor()), "").parse(false)
            } catch (e: InvalidPasswordException) {
                throw e   // an encrypted file is a password failure, not a strict-parse artefact
            } catch (_: Exception) {
                PDFParser(ReaderRandomAccess(source.openCursor()), "").parse(true)
            }

        /** Whether the catalog's `/AcroForm` dictionary has an `/XFA` entry. */
        fun hasXfaForm(document: PDDocument): Boolean {
            val acroForm = document.documentCatalog.cosObject.getCOSDictionary(COSName.ACRO_FORM)
            return acroForm?.containsKey(COSName.getPDFName("XFA")) == true
        }
    }
}
