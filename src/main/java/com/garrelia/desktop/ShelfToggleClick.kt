/*
 * On click, either opens the record straight through the controller or, when openDirectly is
 * false, hands it with the controller and dispatcher to requestBookAction instead.
 */
package com.garrelia.desktop

import com.garrelia.core.model.BookRecord

internal class ShelfToggleClick(
    private val controller: LibraryController,
    private val dispatcher: ActionDispatcher,
    private val record: BookRecord,
    private val openDirectly: Boolean,
) {
    fun onClick() {
        if (openDirectly) {
            controller.openBook(record)
        } else {
            requestBookAction(
                controller = controller,
                dispatcher = dispatcher,
                book = record,
            )
        }
    }
}
