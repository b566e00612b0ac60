/*
 * Click callback that opens the given book at the chapter path and offset recorded in one search
 * match.
 */
package com.garrelia.desktop

import com.garrelia.core.model.BookRecord
import com.garrelia.core.search.TextMatch

internal class OpenBookAction(
    private val controller: LibraryController,
    private val book: BookRecord,
    private val match: TextMatch,
) : () -> Unit {
    override fun invoke() {
        controller.openBook(book, chapterPath = match.path, offset = match.offset)
    }
}
