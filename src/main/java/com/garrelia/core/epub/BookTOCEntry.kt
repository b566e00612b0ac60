package com.garrelia.core.epub

/**
 * A table-of-contents entry: a title and the path (plus optional in-document anchor) it
 * links to.
 */
data class BookTOCEntry(val title: String, val path: String, val fragment: String? = null, val level: Int = 0)

typealias TocEntry = BookTOCEntry
