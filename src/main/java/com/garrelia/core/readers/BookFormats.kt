/*
 * Decides which book files can be opened and in what order, hashes file contents and cleans names
 * for export. getOrderedBookFiles drops highlight files and passes each format name with its
 * extension to filterAndSortFormats. It then maps the sorted names back to files, with ranking
 * taken from preferredFormats via FormatRankComparator.
 */
package com.garrelia.core.readers

import com.garrelia.core.media.MediaKind2 as MediaKind
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import java.io.File
import java.security.MessageDigest

object BookFormats {
    private val supportedExtensions = setOf(
        "epub", "kepub", "ibooks", "mobi", "azw",
        "azw3", "azw4", "prc", "pdb", "pdf",
        "djvu", "djv", "chm", "cbz", "cbr",
        "cb7", "cbt", "txt", "rtf", "doc",
        "docx", "odt", "fb2", "fbz", "htmlz",
        "txtz", "pml", "pmlz", "tcr", "md",
    )

    /**
     * Only the text after the last dot counts, compared case-insensitively, so "Book.EPUB" passes.
     */
    fun isSupportedFile(name: String): Boolean =
        name.substringAfterLast('.', "").lowercase() in supportedExtensions

    fun isSupportedFileWithType(name: String, type: String?): Boolean =
        name.lowercase() in supportedExtensions || type?.lowercase() in supportedExtensions

    /**
     * A format's index here is its sort rank, and any format not listed ranks after all of these.
     */
    internal val preferredFormats = listOf("epub", "kepub", "azw3", "mobi", "pdf", "cbz", "djvu", "txt")

    fun filterAndSortFormats(list: List<Pair<String, String>>, kind: MediaKind?): List<String> {
        if (kind != null && kind != MediaKind.audiobook) return emptyList()
        val seen = mutableSetOf<String>()
        return list
            .filter { (name, type) -> isSupportedFileWithType(name, type) }
            .map { it.first }
            .filter { seen.add(it.lowercase()) }
            .sortedWith(FallbackNameComparator(FormatRankComparator()))
    }

    fun getOrderedBookFiles(record: BookRecord): List<BookFile> {
        val files = record.files.filterNot { it.isCalibreHighlights }
        val pairs = files.map { it.formatName to it.fileName.substringAfterLast('.', "") }
        val kname = filterAndSortFormats(pairs, record.media?.kind)
        // The names are already deduplicated, so each maps to the first file with exactly that
        // format name.
        return kname.mapNotNull { name -> files.find { it.formatName == name } }
    }

    fun computeSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { stream ->
            val buf = ByteArray(1 shl 20)
            while (true) {
                val read = stream.read(buf)
                if (read < 0) break
                digest.update(buf, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun sanitizeFileName(name: String, type: DeviceBook.ExportScope): String {
        val sb = StringBuilder()
        // Splitting on separators and NUL, then joining with spaces, turns "a/b:c" into "a b c".
        for (ch in name.split('/', '\\', ':', '\u0000').joinToString(" ")) {
            if (ch.code >= 32 && ch !in "<>\"|?*") sb.append(ch)
        }
        val out = sb.toString().trim().trimEnd('.').trim()
        // Names left empty or starting with a dot fall back to a fixed name, and all others are
        // cut to 200 characters.
        return if (out.isEmpty() || out.startsWith(".")) {
            if (type == DeviceBook.ExportScope.wholeBook) "Book.zip" else "Book"
        } else out.take(200)
    }
}
