/*
 * Runs addNote for one record and drops its result, so a false return goes unreported.
 */
package com.garrelia.desktop

import com.garrelia.core.model.BookRecord

internal class LoadHighlightsLambda(
    private val controller: LibraryController,
    private val record: BookRecord,
) {
    suspend fun runSuspend() {
        addNote(controller, record)
    }
}
