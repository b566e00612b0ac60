/*
 * On click, asks the controller to remove its book from Continue Reading.
 */
package com.garrelia.desktop

import com.garrelia.core.model.BookRecord

internal class RemoveFromContinueReadingClick(
    private val controller: LibraryController,
    private val book: BookRecord,
) {
    fun onClick() {
        controller.removeFromContinueReading(book)
    }
}
