package com.garrelia.core.readers

import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat

object BookFileSelector {

    // EPUB > KEPUB > AZW3 > MOBI > PDF ...
    private val preferredFormats = listOf(
        BookFormat.epub,
        BookFormat.kepub,
        BookFormat.azw3,
        BookFormat.mobi,
        BookFormat.pdf,
        BookFormat.cbz,
        BookFormat.djvu,
        BookFormat.txt
    )

    /**
     * Sizes above this exclude a file from selection; 100 * 1024 * 1024 = 104,857,600 bytes.
     */
    private const val MAX_FILE_SIZE_BYTES = 100L * 1024L * 1024L // 100 MB

    fun excludeFlagged(formats: List<BookFile>): List<BookFile>{
        return formats.filterNot{ it.isCalibreHighlights }
    }

    fun isLarge(format: BookFile): Boolean{
        // A missing size counts as zero, so files of unknown size are never excluded.
        return (format.sizeBytes ?: 0L) > MAX_FILE_SIZE_BYTES
    }

    fun pickPreferred(availableFormats: List<BookFile>): BookFile? {
        val candidates = excludeFlagged(availableFormats).filterNot { isLarge(it) }

        if (candidates.isEmpty()) return null

        return candidates.minBy { format ->
            val resolved = format.format
                ?: BookFormat.entries.firstOrNull {
                    it.name.equals(format.formatName, ignoreCase = true)
                }

            val index = resolved?.let { preferredFormats.indexOf(it) } ?: -1

            // Unlisted or unrecognised formats rank after every listed one; minBy keeps the first
            // of equal ranks.
            if (index >= 0) index else preferredFormats.size
        }
    }
}
