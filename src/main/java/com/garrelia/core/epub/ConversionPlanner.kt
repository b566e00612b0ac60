package com.garrelia.core.epub

import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import java.io.File

/** Which formats a book's files can be converted to, and the conversions themselves. */
object ConversionPlanner {

    /**
     * Null, and any format not listed, give no targets.
     */
    fun supportedTargets(format: BookFormat?): List<BookFormat> = when (format) {
        BookFormat.mobi, BookFormat.azw3, BookFormat.chm, BookFormat.pdf -> listOf(BookFormat.epub)
        BookFormat.djvu -> listOf(BookFormat.pdf)
        else -> emptyList()
    }

    /** A file the book can be converted from, and the format it would become. */
    data class Offer(val file: BookFile, val target: BookFormat)

    fun findOffers(record: BookRecord, handledByFallback: Set<String>): List<Offer> {
        val offers = mutableListOf<Offer>()
        for (file in record.files) {
            if (file.isCalibreHighlights) continue
            // A PDF whose url is in the given set is left as it is.
            if (file.format == BookFormat.pdf && file.url in handledByFallback) continue
            for (target in supportedTargets(file.format)) {
                // A target the book already has a file in is never offered.
                if (record.files.any { it.format == target }) continue
                // One offer per target, from the first file in record order that can make it. A
                // book with both mobi and azw3 gets a single EPUB offer.
                if (offers.none { it.target == target }) offers += Offer(file, target)
            }
        }
        return offers
    }

    /** Thrown when a file cannot be converted. */
    class ConversionException(message: String) : Exception(message)

    fun convertSource(
        book: Book,
        metadata: EpubWriter.Metadata,
        destination: File,
        onProgress: (Double) -> Unit,
    ) {
        EpubWriter.write(book, metadata, destination, progress = onProgress)
    }

    fun convertPdf(
        book: PagedBook,
        metadata: EpubWriter.Metadata,
        destination: File,
        scratchDir: File,
        onProgress: (Double) -> Unit,
    ) {
        // Both checks run before scratchDir is created, so a rejected file leaves nothing on disk.
        if (book.pageCount <= 0) throw ConversionException("The file could not be read.")
        if (!HtmlBook.hasExtractableText(book)) {
            throw ConversionException(
                "This PDF is scanned pages, with no words to make an EPUB of.",
            )
        }
        scratchDir.mkdirs()
        // Page rendering fills the first 70% of the progress, writing the EPUB the rest.
        val html = HtmlBook(book, metadata.title, scratchDir) { onProgress(it * 0.7) }
        // The caller's own cover wins; otherwise the HtmlBook's cover is used.
        val adopted = metadata.cover ?: html.cover
        // For example, the writer at 0.5 reports 0.7 + 0.15 = 0.85 to the caller.
        EpubWriter.write(
            html,
            metadata.copy(cover = adopted),
            destination,
            progress = { onProgress(0.7 + it * 0.3) },
        )
    }
}
