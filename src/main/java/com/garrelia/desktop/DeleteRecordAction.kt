/*
 * Deletes one book record and turns any failure other than coroutine cancellation into text shown
 * through errorState.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.model.BookRecord
import java.util.concurrent.CancellationException

private class DeleteRecordAction(
    private val library: LibraryController,
    private val record: BookRecord,
    private val errorState: MutableState<String?>,
) {
    suspend operator fun invoke() {
        try {
            library.exporter.deleteBook(record)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops rather than being shown as an error.
            throw e
        } catch (e: Exception) {
            // An empty message falls back to the exception's toString.
            errorState.value = e.errorMessage().ifEmpty { e.toString() }
        }
    }
}
