/*
 * On click, dispatches the manuscript screen for its book through the dispatcher.
 */
package com.garrelia.desktop

import com.garrelia.core.model.BookRecord

internal class WriteOpenClick(
    private val dispatcher: ActionDispatcher,
    private val book: BookRecord,
) {
    fun onClick() {
        dispatcher.dispatch(DesktopScreen.Manuscript(book))
    }
}
