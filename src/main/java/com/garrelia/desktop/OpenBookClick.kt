/*
 * On click, dispatches the book's own screen through the action dispatcher.
 */
package com.garrelia.desktop

import com.garrelia.core.model.BookRecord

internal class OpenBookClick(
    private val dispatcher: ActionDispatcher,
    private val book: BookRecord,
) {
    fun onClick() {
        dispatcher.dispatch(DesktopScreen.Book(book))
    }
}
