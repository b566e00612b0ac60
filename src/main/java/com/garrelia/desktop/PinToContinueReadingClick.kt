/*
 * On click, asks the controller to pin its book to Continue Reading.
 */
package com.garrelia.desktop

import com.garrelia.core.model.BookRecord

internal class PinToContinueReadingClick(
    private val controller: LibraryController,
    private val book: BookRecord,
) {
    fun onClick() {
        controller.pinToContinueReading(book)
    }
}
