/*
 * Saves the edited name and text for a record through the exporter's metadata update, then clears
 * the flag and runs the done callback. On failure it clears the flag and stores an error message
 * instead.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.model.BookRecord
import java.util.concurrent.CancellationException

internal class SaveBookAction(
    private val library: LibraryController,
    private val records: List<BookRecord>,
    private val record: BookRecord,
    private val done: () -> Unit,
    private val nameState: MutableState<String>,
    private val textState: MutableState<String>,
    private val flagState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
) {
    suspend operator fun invoke() {
        try {
            // The name and text are read from state at call time, so the values saved are those
            // present when the coroutine runs.
            library.exporter.updateMetadata(records, record, nameState.value, textState.value)
            flagState.value = false
            // done runs only on success, after the flag is cleared.
            done()
        } catch (e: CancellationException) {
            // Cancellation leaves flagState and errorState unchanged.
            throw e
        } catch (e: Exception) {
            flagState.value = false
            // A null or empty message falls back to the exception's toString.
            errorState.value = e.message.orEmpty().ifEmpty { e.toString() }
        }
    }
}
