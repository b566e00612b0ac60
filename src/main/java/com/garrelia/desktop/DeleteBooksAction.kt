/*
 * Deletes a batch of book records through the library's exporter, clears the pending flag and
 * deactivates the search session, then shows one message listing books that were left.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord

private class DeleteBooksAction(
    private val library: LibraryController,
    private val records: List<BookRecord>,
    private val searchSession: SearchSession,
    private val pendingState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // The returned list holds the books that were not deleted. With twelve left, the message
        // has the heading line plus eight entries, nine lines in all.
        val left = library.exporter.deleteBooks(records)
        pendingState.value = false
        searchSession.deactivate()
        // Report at most eight of the books that could not be deleted
        if (left.isNotEmpty()) {
            library.showMessage(
                (listOf(Localizer.localize("Not deleted:")) + left.take(8)).joinToString("\n"),
            )
        }
    }
}
