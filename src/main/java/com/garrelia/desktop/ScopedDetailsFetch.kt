package com.garrelia.desktop

import com.garrelia.core.client.BookDetails
import com.garrelia.core.model.BookRecord

/** Apply the flag to the book and return its updated details. */
class ScopedDetailsFetch(
    private val app: AppState,
    private val flag: Boolean,
    private val record: BookRecord,
) {
    /**
     * The flag goes to setSyncedState, and the details it returns are passed back.
     */
    suspend fun runSuspend(): BookDetails = app.setSyncedState(flag = flag, record = record)
}
