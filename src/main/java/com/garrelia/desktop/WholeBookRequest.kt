package com.garrelia.desktop

import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import com.garrelia.core.readers.ReadersChatLimits

/**
 * Carries a book with its files and an optional limit, size and notes flag. toString prints the
 * shorter prefix "WholeBook" in place of the class name.
 */
data class WholeBookRequest(
    val book: BookRecord,
    val files: List<BookFile>,
    val limits: ReadersChatLimits? = null,
    val size: Long? = null,
    val notes: Boolean = false,
) {
    override fun toString(): String =
        "WholeBook(book=$book, files=$files, limits=$limits, size=$size, notes=$notes)"
}
