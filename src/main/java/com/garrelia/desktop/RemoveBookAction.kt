/*
 * Deletes one book record belonging to a duplicate group and reports failures other than
 * cancellation through errorState. It then drops the group's id from the set of pending names.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.model.BookRecord
import com.garrelia.core.store.DuplicateGroup
import java.util.concurrent.CancellationException

private class RemoveBookAction(
    private val library: LibraryController,
    private val group: DuplicateGroup,
    private val record: BookRecord,
    private val errorState: MutableState<String?>,
    private val namesState: MutableState<Set<String>>,
) {
    suspend operator fun invoke() {
        try {
            library.exporter.deleteBook(record)
        } catch (e: CancellationException) {
            // Rethrowing here skips the set update, so a cancelled removal leaves the group id in
            // namesState.
            throw e
        } catch (e: Exception) {
            errorState.value = e.errorMessage().ifEmpty { e.toString() }
        }
        // The group is no longer pending, whether or not removal succeeded
        namesState.value -= group.id
    }
}
