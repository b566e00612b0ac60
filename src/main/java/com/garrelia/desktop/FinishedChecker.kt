/*
 * Adapts the controller's finished check into a plain predicate over book records.
 */
package com.garrelia.desktop

import com.garrelia.core.model.BookRecord

internal class FinishedChecker(private val ctrl: LibraryController) : (BookRecord) -> Boolean {
    override fun invoke(book: BookRecord): Boolean = ctrl.isFinished(book)
}
