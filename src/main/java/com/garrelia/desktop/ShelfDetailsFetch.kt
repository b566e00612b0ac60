package com.garrelia.desktop

import com.garrelia.core.client.BookDetails
import com.garrelia.core.client.BookShelf
import com.garrelia.core.model.BookRecord

/** Add the book to a shelf, or take it back off. */
class ShelfDetailsFetch(
    private val app: AppState,
    private val shelf: BookShelf,
    private val record: BookRecord,
) {
    /**
     * Membership is inverted: a shelf that holds the book has it removed, otherwise the book is
     * added.
     */
    suspend fun runSuspend(): BookDetails = app.setShelfMembership(shelf = shelf.id, present = !shelf.holdsBook, record = record)
}
