/*
 * Discards a book through the controller and then pops the dispatcher's last item; any exception
 * becomes a title and message pair in error.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.media.deleteErrorMessage
import com.garrelia.core.model.BookRecord

/** Removes a book and reports failures. */
internal class RemoveFromShelvesJob(
    private val controller: LibraryController,
    private val record: BookRecord,
    private val dispatcher: ActionDispatcher,
    private val error: MutableState<Pair<String, String>?>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun runSuspend() {
        try {
            controller.discardBook(record)
            // Runs only after discardBook returned, and the emptiness check keeps removeLastItem
            // off an empty list.
            if (dispatcher.items.isNotEmpty()) dispatcher.removeLastItem()
        } catch (e: Exception) {
            error.value = deleteErrorMessage(record) to errorMessage(e)
        }
        busy.value = false
    }
}
