/*
 * Links incoming reader messages to library book records and turns records into shareable
 * payloads. findMatchingBook first tries a cached book id for the message, then falls back to
 * findByAttachment, which compares keys built by BookKeyBuilder from title and authors. For
 * "bookfile" messages it then picks the first book with that key that also holds a file whose
 * format matches an extension of the message's file names.
 */
package com.garrelia.core.readers

import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import java.util.Base64

object SharedBookMatcher {

    private fun fileExtension(path: String): String =
        path.substringAfterLast('.', "").uppercase()

    fun findMatchingBook(
        message: ReadersMessage,
        books: List<BookRecord>,
        bookCache: Map<Int, String?>,
    ): BookRecord? {
        // A cached id counts only if a book with that id is still in books; otherwise matching
        // continues by attachment.
        bookCache[message.id]?.let { uuid ->
            books.firstOrNull { it.id == uuid }?.let { return it }
        }

        val matched = findByAttachment(message, books) ?: return null
        // Other kinds return the first key match; a "bookfile" message can end with null even when
        // a key match exists, if no book has a file in a matching format.
        if (message.kind != "bookfile") return matched

        val key = BookKeyBuilder.buildKey(matched.title, matched.authors)
        val allFiles = (message.files ?: emptyList()).map { it.name } + listOfNotNull(message.attachment?.name)
        // For example "novel.epub" gives "EPUB", while a name without a dot gives "" and is
        // dropped.
        val extensions = allFiles.map { fileExtension(it) }.filter { it.isNotEmpty() }.toSet()

        return books.firstOrNull { book ->
            BookKeyBuilder.buildKey(book.title, book.authors) == key &&
                book.files.any { it.formatName.uppercase() in extensions }
        }
    }

    fun findByAttachment(message: ReadersMessage, books: List<BookRecord>): BookRecord? {
        val attachmentBook = message.attachment?.book ?: return null
        val key = BookKeyBuilder.buildKey(attachmentBook.title, attachmentBook.authors)
        return books.firstOrNull {
            BookKeyBuilder.buildKey(it.title, it.authors) == key
        }
    }

    /**
     * Empty lists become null, and cover bytes, when present, are sent Base64-encoded.
     */
    fun toSharedBook(book: BookRecord, imageData: ByteArray?, format: String? = null) =
        ReadersSharedBook(
            title = book.title,
            authors = book.authors,
            series = book.series,
            seriesIndex = book.seriesIndex,
            publisher = book.publisher,
            languages = book.languages.ifEmpty { null },
            tags = book.tags.ifEmpty { null },
            identifiers = book.identifiers.ifEmpty { null },
            description = book.descriptionHTML,
            cover = imageData?.let { Base64.getEncoder().encodeToString(it) },
            format = format,
        )

    /** Sum of all file sizes, or null when there are no files or any size is unknown. */
    fun totalFileSize(files: List<BookFile>): Long? =
        if (files.isEmpty() || files.any { it.sizeBytes == null }) null
        else files.sumOf { it.sizeBytes!! }
}
