package com.garrelia.desktop

import com.garrelia.core.model.BookRecord

internal class WriteAndRefreshClick(
    private val controller: LibraryController,
    private val book: BookRecord,
) {
    /**
     * Asks for this notebook's pages with the markup tools out first, then opens it.
     */
    fun onClick() {
        controller.writeNext(book.key)
        controller.openBook(book)
    }
}
