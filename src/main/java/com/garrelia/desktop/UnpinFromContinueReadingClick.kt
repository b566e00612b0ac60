/*
 * On click, asks the controller to unpin its book from Continue Reading.
 */
package com.garrelia.desktop

import com.garrelia.core.model.BookRecord

internal class UnpinFromContinueReadingClick(
    private val controller: LibraryController,
    private val book: BookRecord,
) {
    fun onClick() {
        controller.unpinFromContinueReading(book)
    }
}
