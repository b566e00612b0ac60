package com.garrelia.desktop

import com.garrelia.core.model.BookRecord

internal class WriteAndRefreshClick(
    private val controller: LibraryController,
    private val book: BookRecord,
) {
    /**
     * Narrows the search filter to this book's key first, then opens it.
     */
    fun onClick() {
        controller.setSearchFilter(book.key)
        controller.openBook(book)
    }
}
