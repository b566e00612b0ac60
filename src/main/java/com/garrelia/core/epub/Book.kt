package com.garrelia.core.epub

/**
 * Abstract book: spine, table of contents and resources.
 */
public interface Book {
    public val name: String?
    public val spine: List<BookChapter>
    public val toc: List<TocEntry>

    public fun getResource(path: String): HelpResource?

    /** Optional close hook; does nothing by default. */
    public fun close() {}

    /** Whether chapter content is preformatted; false by default. */
    public val isPreformatted: Boolean get() = false

    /** Zero-based index of the chapter with the given path in the spine, or null. */
    public fun spineIndexOf(path: String): Int? {
        // Only the argument is normalized, so spine paths must already be stored normalized. Case
        // is ignored, and the first match wins.
        val normalized = EpubPaths.normalizePath(path).lowercase()
        val index = spine.indexOfFirst { it.path.lowercase() == normalized }
        return if (index >= 0) index else null
    }
}
