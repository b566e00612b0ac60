/*
 * Asks the controller to create a named shelf for a book, then publishes either the returned
 * BookDetails or a title and message error pair.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.client.BookDetails
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import kotlin.coroutines.cancellation.CancellationException

/** Creates a shelf for this book and stores the returned details. */
internal class CreateShelfJob(
    private val controller: LibraryController,
    private val name: String,
    private val record: BookRecord,
    private val details: MutableState<BookDetails?>,
    private val error: MutableState<Pair<String, String>?>,
    private val loading: MutableState<Boolean>,
) {
    suspend fun runSuspend() {
        // Surrounding whitespace is trimmed first, so " Poetry " creates "Poetry".
        try { details.value = controller.createShelf(name.trim(), record) }
        catch (e: CancellationException) { loading.value = false; throw e }
        catch (e: Exception) {
            error.value = Localizer.localize("Could not make the shelf") to errorMessage(e)
        }
        // Reached after success or a caught failure; cancellation clears loading in its own branch
        // first.
        loading.value = false
    }
}
