/*
 * Passes a book record to the controller's fetchRecord, suspending until that call returns.
 */
package com.garrelia.desktop

import com.garrelia.core.model.BookRecord

private suspend fun persistBookLambda(controller: LibraryController, record: BookRecord) {
    controller.fetchRecord(book = record)
}
