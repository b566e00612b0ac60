/*
 * On click, dispatches the book's own screen, the same action OpenBookClick performs.
 */
package com.garrelia.desktop

import com.garrelia.core.model.BookRecord

internal class OpenBookFromMenuClick(
    private val dispatcher: ActionDispatcher,
    private val book: BookRecord,
) {
    fun onClick() {
        dispatcher.dispatch(DesktopScreen.Book(book))
    }
}
