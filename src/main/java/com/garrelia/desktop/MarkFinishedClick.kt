/*
 * On click, has the controller mark its one bound book as read.
 */
package com.garrelia.desktop

import com.garrelia.core.model.BookRecord

internal class MarkFinishedClick(
    private val controller: LibraryController,
    private val book: BookRecord,
) {
    fun onClick() {
        controller.markBookRead(book)
    }
}
