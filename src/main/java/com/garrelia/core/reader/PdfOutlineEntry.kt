/*
 * Outline item with a display title, page, and nesting level.
 */
package com.garrelia.core.reader

data class PdfOutlineEntry(val title: String, val page: Int, val level: Int)
