package com.garrelia.core.export

import com.garrelia.core.client.CalibreClientException
import com.garrelia.core.localization.Localizer

import java.io.File

class BookExporter(private val errorFormatter: BookStore) {

    private fun applyAction(
        book: LibraryBook,
        file: File,
        resolution: DuplicateResolution,
        destinationName: String,
        placement: CopyPlacement
    ): String {
        val list = extractNamedFiles(book, file)
        return when (resolution) {
            DuplicateResolution.KeepBoth -> {
                // The copy starts without an id, Calibre id, files, DRM or progression of its own;
                // the rest of the record carries over.
                val pair = pairTracksWithFiles(list, book.record.media)
                val files = pair.first
                val info = pair.second
                val stableKey = errorFormatter.addBook(
                    files,
                    book.record.copy(
                        id = "", calibreId = null, files = emptyList(), drm = null, progression = null,
                        media = info
                    ),
                    book.cover
                )
                applyTagEdit(placement, this, stableKey.id)
                Localizer.localize("Copied to \u201c%1$@\u201d.", destinationName)
            }

            is DuplicateResolution.AddMissingFormats -> {
                // If the matched book has vanished since the duplicate check, this throws before
                // anything is attached or tagged.
                val found = errorFormatter.findBook(resolution.existing.id)
                    ?: throw CalibreClientException.ServerError(
                        Localizer.localize("The book is no longer in the library.")
                    )
                var record = found
                // Existing format names are uppercased, but each entry's first element is compared
                // as-is, so it must already be uppercase to match. For example, an existing "epub"
                // becomes "EPUB", and an incoming "PDF" then counts as missing.
                val set = record.files.map { it.formatName.uppercase() }.toSet()
                val missing = list.filter { !set.contains(it.first) }
                for (triple in missing) {
                    // Each attach returns the updated record, which the next attach builds on.
                    record = errorFormatter.attachFile(record, triple.second)
                }
                // The tag edit runs even when no format was missing.
                applyTagEdit(placement, this, record.id)
                if (missing.isEmpty()) {
                    // Every format of this book is already there.
                    Localizer.localize("\u201c%1$@\u201d has every format of this book already.", destinationName)
                } else {
                    // Lists the added formats, for example "PDF, MOBI".
                    val str = missing.joinToString(", ") { it.first }
                    Localizer.localize("Added %1$@ to the book in \u201c%2$@\u201d.", str, destinationName)
                }
            }

            is DuplicateResolution.Replace -> {
                val found = errorFormatter.findBook(resolution.existing.id)
                    ?: throw CalibreClientException.ServerError(
                        Localizer.localize("The book is no longer in the library.")
                    )
                var record = found
                // All incoming formats are attached here, not only the missing ones.
                for (triple in list) {
                    record = errorFormatter.attachFile(record, triple.second)
                }
                // Only these metadata fields come from the incoming copy; the id and files stay
                // those of the existing record.
                val replaced = record.copy(
                    title = book.record.title, authors = book.record.authors,
                    series = book.record.series, seriesIndex = book.record.seriesIndex,
                    tags = book.record.tags, languages = book.record.languages,
                    publisher = book.record.publisher, publishedAt = book.record.publishedAt,
                    rating = book.record.rating, descriptionHTML = book.record.descriptionHTML,
                    identifiers = book.record.identifiers
                )
                errorFormatter.removeBook(replaced)
                book.cover?.let { bytes -> errorFormatter.setCover(replaced, bytes) }
                applyTagEdit(placement, this, replaced.id)
                Localizer.localize("Replaced the book in \u201c%1$@\u201d with this copy.", destinationName)
            }
        }
    }
}
