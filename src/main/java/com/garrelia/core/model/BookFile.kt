package com.garrelia.core.model

import java.net.URI
import kotlinx.serialization.Serializable

/** A single downloadable file belonging to a Calibre book. */
@Serializable
data class BookFile(
    val formatName: String,
    val format: BookFormat? = null,
    val url: String,
    val sizeBytes: Long? = null,
) {
    /** Whether this file is the Calibre highlights file rather than a book. */
    val isCalibreHighlights: Boolean get() =
        formatName.lowercase().filter { it.isLetter() } == "calibrehighlights" ||
            url.substringBefore('?').lowercase().endsWith(".calibre_highlights")

    /** The file's name — the last segment of its URL path. */
    val fileName: String get() =
        runCatching { URI(url).path }
            .getOrNull()?.substringAfterLast('/')?.takeIf { it.isNotEmpty() }
            ?: url.substringBefore('?').substringAfterLast('/')

    /**
     * The path-relative `read/{page}/{format}` URL the browser-based reader
     * loads, or null if [formatName] isn't a format the reader shows.
     */
    fun getPageUrl(page: Int): String? {
        // Lowercased so "PDF" and "pdf" both match, and the returned path always uses the
        // lowercase form.
        val format = formatName.lowercase()
        // The page is not range-checked; for example, page 3 of "PDF" gives "read/3/pdf".
        return if (format in supportedFormats) "read/$page/$format" else null
    }

    /**
     * This list decides which formats get a page URL at all; a name outside it, such as "mobi",
     * yields null.
     */
    companion object {
        /** The formats the in-browser reader supports. */
        private val supportedFormats = setOf(
            "epub", "kepub", "pdf", "txt", "djvu", "djv", "cbr", "cbt", "cbz",
            "mp3", "mp4", "ogg", "opus", "wav", "flac", "m4a", "m4b",
        )
    }
}
