/*
 * Holds one parsed OPDS entry and turns it into a BookRecord. Each link is resolved against the
 * caller's base URL and then sorted by its own flags: acquisition links become files, the first
 * image link becomes the cover, and navigation links give a browse target. The Calibre id comes
 * from the first acquisition or image href that matches the id pattern.
 */
package com.garrelia.core.opds

import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.opds.OpdsBrowser.resolveUrl

data class OPDSEntry(
    val id: String,
    val title: String,
    val authors: List<String>,
    val categories: List<String>,
    val languages: List<String>,
    val publisher: String?,
    val updated: Long?,
    val published: Long?,
    val summary: String?,
    val series: String?,
    val seriesIndex: Double?,
    val rating: Int?,
    val links: List<OPDSLink>,
) {
    val hasAcquisitionLink: Boolean get() = links.any { it.isAcquisition }

    fun findNavigationUrl(baseUrl: String?): String? =
        links.firstOrNull { it.isNavigation }?.href
            ?.let { resolveUrl(it, baseUrl) }

    fun toBookRecord(baseUrl: String?): BookRecord {
        var cover: String? = null
        var calibreId: Int? = null
        val files = mutableListOf<BookFile>()
        for (link in links) {
            // A link whose href cannot be resolved is dropped before any check, so it yields no
            // file, cover or id.
            val absolute = resolveUrl(link.href, baseUrl) ?: continue
            if (link.isAcquisition) {
                val formatName = link.title?.trim().orEmpty()
                val url = absolute
                // The query and trailing slashes are cut before the extension is taken:
                // "/get/12/b.epub?x=1" gives "epub", and a last segment with no dot gives "".
                val bare = url.substringBefore('?').trimEnd('/')
                val ext = bare.substringAfterLast('/').substringAfterLast('.', "")
                // The MIME type wins over the link title, which wins over the extension; parsed
                // stays null if none of them is known.
                val parsed = BookFormat.fromMimeType(link.type)
                    ?: BookFormat.fromString(formatName)
                    ?: BookFormat.fromExtension(ext)
                files.add(
                    BookFile(
                        formatName = if (formatName.isNotEmpty()) formatName.uppercase() else (parsed?.name ?: ext).uppercase(),
                        format = parsed,
                        url = url,
                        sizeBytes = link.length,
                    ),
                )
                // The raw href, not the resolved URL, is matched, so relative paths still yield an
                // id.
                if (calibreId == null) calibreId = extractId(link.href)
            } else if (link.isImage) {
                if (cover == null) cover = absolute
                if (calibreId == null) calibreId = extractId(link.href)
            }
        }
        // Primary file follows the format preference order, falling back to the first file
        val primary = FORMAT_PREFERENCE.firstNotNullOfOrNull { format ->
            files.firstOrNull { it.format == format }
        } ?: files.firstOrNull()
        return BookRecord(
            id = id,
            calibreId = calibreId,
            title = title,
            authors = authors,
            series = series,
            seriesIndex = seriesIndex,
            tags = categories,
            languages = languages,
            publisher = publisher,
            publishedAt = published,
            rating = rating,
            descriptionHTML = summary,
            files = files,
            coverURL = cover,
            updatedAt = updated,
            fileSizeBytes = primary?.sizeBytes,
        )
    }

    companion object {
        // Preferred download formats, in order
        private val FORMAT_PREFERENCE = listOf(
            BookFormat.epub, BookFormat.kepub, BookFormat.azw3, BookFormat.mobi,
            BookFormat.pdf, BookFormat.cbz, BookFormat.cbr, BookFormat.cbt,
            BookFormat.djvu, BookFormat.txt,
        )

        /** Calibre book id taken from a download, cover or thumbnail path. */
        fun extractId(href: String): Int? =
            idPattern.find(href)?.groupValues?.get(1)?.toIntOrNull()

        /**
         * Matches the number after download, cover, cover_W_H or thumb_W_H: "/thumb_60_80/7" gives
         * 7, and digits too large for an Int give null.
         */
        private val idPattern = Regex("/(?:download|cover(?:_\\d+_\\d+)?|thumb_\\d+_\\d+)/(\\d+)")
    }
}
