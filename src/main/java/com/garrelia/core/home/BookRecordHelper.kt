/*
 * Filters, checks and builds BookRecord values. filterWithoutFiles keeps books with an empty files
 * list, newest updatedAt first via ReverseOrderComparator. extractHttpUrl accepts a local book's
 * "url" identifier only after URI parsing finds an http or https scheme and a host.
 * createAudiobook trims the title, splits authors with splitValues and tags the record Audiobook.
 */
package com.garrelia.core.home

import com.garrelia.core.model.BookRecord
import java.net.URI

object BookRecordHelper {
    fun hasNoFiles(book: BookRecord): Boolean {
        // Only the files count, whatever its tags.
        return book.files.isEmpty()
    }

    fun filterWithoutFiles(books: List<BookRecord>): List<BookRecord> {
        return books
            .filter { hasNoFiles(it) }
            .sortedWith(ReverseOrderComparator())
    }

    // Returns the stored "url" identifier only if it is an http(s) URI with a host.
    fun extractHttpUrl(book: BookRecord): String? {
        if (!book.isLocal) return null
        val raw = book.identifiers["url"]?.trim() ?: return null
        val url = runCatching { URI(raw) }.getOrNull() ?: return null
        val scheme = url.scheme?.lowercase() ?: return null
        if (scheme !in setOf("http", "https")) return null
        if (url.host.isNullOrEmpty()) return null
        return raw
    }

    /**
     * Commas and ampersands both separate values, so "A, B & C" gives A, B, C; blank pieces are
     * dropped.
     */
    fun splitValues(raw: String): List<String> {
        return raw
            .split(',', '&')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    fun createAudiobook(
        title: String,
        authors: String,
    ): BookRecord? {
        val cleanedTitle = title.trim()
        // A blank title yields null instead of a record.
        if (cleanedTitle.isEmpty()) return null

        return BookRecord(
            id = "",
            title = cleanedTitle,
            authors = splitValues(authors),
            tags = listOf("Audiobook"),
        )
    }
}
