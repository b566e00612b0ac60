package com.garrelia.desktop

import androidx.compose.ui.graphics.ImageBitmap
import com.garrelia.core.epub.ComicArchive
import com.garrelia.core.epub.MobiReader
import androidx.compose.ui.graphics.toAwtImage
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.PlaybackSource
import com.garrelia.core.reader.StyledText
import com.garrelia.core.notes.BoxedText
import com.garrelia.core.reader.LinkResolver
import com.garrelia.core.reader.PdfOutlineEntry
import com.garrelia.core.reader.PdfPasswordManager
import com.garrelia.core.search.TextPassage
import java.awt.image.BufferedImage
import java.io.Closeable
import java.io.File

/**
 * A source of renderable pages, rasterised one page at a time.
 * Sources without the optional services fall back to the defaults.
 */
interface PageSource : Closeable, PlaybackSource {
    val pageCount: Int

    /** The size of a page. */
    fun getPageSize(page: Int): Pair<Double, Double>

    /** Renders a page at [scale]. */
    fun renderPage(page: Int, scale: Float): ImageBitmap?

    /** A page rendered at [scale] as an AWT image, null by default. */
    fun renderPageImage(page: Int, scale: Float): BufferedImage? = null

    /** A page's links and notes, null by default. */
    fun getPageLinks(page: Int): BoxedText? = null
    fun getPageNotes(page: Int): BoxedText? = null

    /** A page's highlights, empty by default. */
    fun getPageHighlights(page: Int): List<LinkResolver.Link> = emptyList()

    /** The book's chapters, empty by default. */
    val chapters: List<PdfOutlineEntry> get() = emptyList()

    /** The book's text passages, null by default. */
    suspend fun searchText(): List<TextPassage>? = null

    /** Renders a page's [left, right) x [top, bottom) window, null by default. */
    fun renderSlice(
        page: Int,
        targetWidth: Int,
        targetHeight: Int,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ): PageTile? = null

    /** Renders a page to the requested pixel width, picking the render scale to match. */
    fun renderPageScaled(page: Int, targetWidthPx: Int): ImageBitmap? = renderPage(page, targetWidthPx / ReferenceWidth.toFloat())

    /** Whether this source supports zooming. */
    val supportsZoom: Boolean get() = false

    /** Read aloud, each page is a track: its size, its words, and the words recognised on its picture in [query]'s language. */
    override val trackCount: Int get() = pageCount

    override fun getTimeRange(track: Int): Pair<Double, Double> = getPageSize(track)

    override fun getNote(track: Int): BoxedText = getPageNotes(track) ?: BoxedText("", emptyList())

    override fun search(startChapter: Int, query: String?): List<StyledText> {
        val image = renderPageImage(startChapter, 2f) ?: renderPage(startChapter, 1f)?.toAwtImage() ?: return emptyList()
        return TesseractOcr.recognize(image, query ?: "en")
    }

    /**
     * Format names match regardless of case; unlisted formats open as an image file when the name
     * says so, otherwise as ChatCommand.
     */
    companion object {
        /** Chooses the renderer for a fixed-layout format. */
        fun open(file: File, format: String): PageSource = when (format.lowercase()) {
            "pdf" -> PdfPageSource(file)
            "azw4" -> {
                // Reads the whole file into memory; a null result fails opening with the localized
                // message.
                val pdf = MobiReader.extractPrintReplicaPdf(file.readBytes())
                    ?: error(Localizer.localize("This Kindle print replica could not be opened: it holds no PDF the app can take out (it may be copy-protected)."))
                val cached = PdfPasswordManager.replicaFile(file, format)
                // Rewritten only when the file is missing or its length differs from the extracted
                // PDF, so a same-length file is reused as it is.
                if (!cached.exists() || cached.length() != pdf.size.toLong()) cached.writeBytes(pdf)
                PdfPageSource(cached)
            }
            "djv", "djvu" -> DocumentPageSource(file)
            else -> if (ComicArchive.isImageName(file.name)) ImageFileSource(file)
            else FilePageSource(file)
        }
    }
}

// The page width in pixels that render scale 1 stands for.
internal const val ReferenceWidth = 1520
