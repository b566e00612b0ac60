/*
 * Builds a Book from either one in-memory HTML document or the HTML entries of a ZipArchive,
 * always with an empty table of contents. A single document is exposed as one chapter under a
 * made-up index name. An archive yields one chapter per HTML file, with root index files first and
 * the rest in natural order. getResource returns the single document for that made-up name and
 * otherwise reads from the archive.
 */
package com.garrelia.core.epub

import com.garrelia.core.model.NaturalOrder

/** A book read from a single HTML document or from the HTML files of a ZIP archive. */
class HtmlDocumentsBook private constructor(
    override val name: String?,
    override val spine: List<BookChapter>,
    private val singleDocument: ByteArray?,
    private val archive: ZipArchive?,
) : Book {

    override val toc: List<TocEntry> = emptyList()

    override fun getResource(href: String): HelpResource? {
        val path = EpubPaths.normalizePath(href).lowercase()
        // spine[0].path is "index.html" or "index.xhtml", already lowercase, so any spelling of
        // that name that normalises to it matches.
        if (singleDocument != null && path == spine[0].path) {
            return HelpResource(singleDocument, EpubPaths.mimeTypeOf(path))
        }
        // A single-document book has no archive, so every other path returns null.
        val zip = archive ?: return null
        // The lookup key is the lowercased normalised path, so it matches only keys stored in that
        // form.
        val entry = zip.entriesByName[path] ?: return null
        val bytes = runCatching { zip.readEntry(entry) }.getOrNull() ?: return null
        return HelpResource(bytes, EpubPaths.mimeTypeOf(path))
    }

    companion object {
        fun fromSingleDocument(bytes: ByteArray, name: String, bookName: String?): HtmlDocumentsBook {
            val lower = name.lowercase()
            // Only the extension of the given name matters: "Guide.XHTML" becomes "index.xhtml",
            // and "a.htm" becomes "index.html".
            val documentName = if (lower.endsWith(".xhtml")) "index.xhtml" else "index.html"
            return HtmlDocumentsBook(bookName, listOf(BookChapter(documentName)), singleDocument = bytes, archive = null)
        }

        fun fromPaths(archive: ZipArchive, paths: List<String>, bookName: String?): HtmlDocumentsBook? {
            // Null rather than an empty book, so an archive without HTML files produces no book.
            if (paths.isEmpty()) return null
            return HtmlDocumentsBook(bookName, paths.map(::BookChapter), singleDocument = null, archive = archive)
        }

        /** File extensions treated as HTML documents. */
        private val htmlExtensions = setOf("html", "htm", "xhtml")

        fun fromArchive(archive: ZipArchive, bookName: String?): HtmlDocumentsBook? {
            val paths = archive.entriesByName.values.map { EpubPaths.normalizePath(it.name) }
            // The extension check ignores case; a path with no dot has the extension "" and is
            // excluded.
            val htmls = paths.filter { it.substringAfterLast('.', "").lowercase() in htmlExtensions }
            return fromPaths(archive, htmls.sortedWith(IndexFirstComparator().thenByNaturalTieBreak()), bookName)
        }

        /** Pins the front page (`index.html`, `index.xhtml`) before all other documents. */
        private class IndexFirstComparator : Comparator<String> {
            override fun compare(a: String, b: String): Int {
                val aIndex = !a.lowercase().startsWith("index.")
                val bIndex = !b.lowercase().startsWith("index.")
                // False sorts before true, so paths starting with "index." come first. The test
                // looks at the whole path, so "sub/index.html" is not pinned.
                return compareValues(aIndex, bIndex)
            }
        }

        /** Wraps this comparator with the natural order as a tie-break. */
        private fun Comparator<String>.thenByNaturalTieBreak(): Comparator<String> =
            Comparator { a, b -> compare(a, b).takeIf { it != 0 } ?: NaturalOrder.compareNatural(a, b) }
    }
}
