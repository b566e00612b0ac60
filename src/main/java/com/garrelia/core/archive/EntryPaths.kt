/*
 * Examines entry paths from an archive listing. hasBookFile decides whether the listing holds
 * anything readable, and the other helpers turn raw names into relative paths, lower-case
 * extensions, base names and parent directories, using '/' as the separator.
 */
package com.garrelia.core.archive

import com.garrelia.core.model.BookFormat
import java.util.Locale

object EntryPaths {
    val bookFormats: Set<BookFormat> = setOf(
        BookFormat.epub,
        BookFormat.kepub,
        BookFormat.mobi,
        BookFormat.azw3,
        BookFormat.pdf,
        BookFormat.djvu,
        BookFormat.chm,
        BookFormat.cbz,
        BookFormat.cbr,
        BookFormat.cbt,
        BookFormat.audio,
        BookFormat.docx,
        BookFormat.doc,
        BookFormat.pptx,
        BookFormat.ppt,
        BookFormat.xlsx,
        BookFormat.xls,
    )

    val documentExtensions: Set<String> = setOf(
        "fb2", "fbz", "odt", "rtf", "htmlz", "txtz", "pmlz", "tcr",
    )

    /**
     * True if the entries contain a calibre metadata file or at least one supported book file.
     * Directories, hidden files and macOS resource entries are skipped.
     */
    fun hasBookFile(paths: List<String>): Boolean {
        // Only whether count exceeds zero is used.
        var count = 0
        for (path in paths) {
            if (path.endsWith("/")) continue
            val name = path.substringAfterLast('/')
            // A name starting with a dot is ignored, and so is any path under __MACOSX/, so
            // "__MACOSX/a.epub" does not count.
            if (name.startsWith(".") || path.contains("__MACOSX/")) continue
            val lower = name.lowercase(Locale.ROOT)
            // A metadata.db or metadata.opf anywhere in the listing is enough on its own.
            if (lower == "metadata.db" || lower == "metadata.opf") return true
            val ext = getExtension(name)
            if (ext in documentExtensions) {
                count++
                continue
            }
            // Other extensions count only when fromExtension yields a format that is listed in
            // bookFormats.
            val format = BookFormat.fromExtension(ext)
            if (format != null && format in bookFormats) count++
        }
        return count > 0
    }

    /** Returns a relative slash-separated path, or null for absolute paths, ".." segments or empty results. */
    fun normalizePath(raw: String): String? {
        val normalized = raw.replace('\\', '/')
        val parts = normalized.split('/').filter { it.isNotEmpty() }
        // A ".." segment anywhere rejects the whole path.
        if (parts.isEmpty() || parts.contains("..") || raw.startsWith("/")) {
            return null
        }
        val cleaned = parts.filter { it != "." }
        // Empty segments were already dropped, so "a\.\\b" gives "a/b", while "./" has no segments
        // left once "." is removed and returns null.
        return if (cleaned.isEmpty()) null else cleaned.joinToString("/")
    }

    fun getExtension(name: String): String {
        val base = name.substringAfterLast('/')
        val dot = base.lastIndexOf('.')
        // A dot at index 0 or at the end yields "", so ".epub" and "book." have no extension,
        // while "Book.TAR.GZ" gives "gz".
        return if (dot <= 0 || dot == base.length - 1) "" else base.substring(dot + 1).lowercase(Locale.ROOT)
    }

    fun stripExtension(name: String): String {
        val base = name.substringAfterLast('/')
        val dot = base.lastIndexOf('.')
        // Any directory part is dropped: "dir/Book.epub" gives "Book", and ".hidden" stays whole.
        return if (dot <= 0) base else base.substring(0, dot)
    }

    fun getParentPath(path: String): String {
        // Trailing slashes are removed first, so "a/b/" gives "a", and a path with no slash gives
        // "".
        val trimmed = path.trimEnd('/')
        return trimmed.substringBeforeLast('/', "")
    }
}
