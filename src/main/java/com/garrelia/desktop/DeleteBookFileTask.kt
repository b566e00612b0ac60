/*
 * Deletes one format file from a book through the library controller and reports the outcome via
 * status text, a failure flag and a busy flag. Success names the deleted format, an ordinary
 * exception sets the failure flag with a localized message, and cancellation is rethrown.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/** Coroutine task: deletes a file format from the book. */
class DeleteBookFileTask(
    private val library: LibraryController,
    private val file: BookFile,
    private val record: BookRecord,
    private val status: MutableState<String>,
    private val failed: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        try {
            library.deleteFormat(file, record)
            status.value = Localizer.localize("%1\$@ deleted.", file.formatName)
        } catch (e: CancellationException) {
            // Rethrown so cancellation propagates, leaving busy unchanged.
            throw e
        } catch (e: Exception) {
            failed.value = true
            status.value = Localizer.localize("Not deleted: %1\$@", e.errorMessage())
        }
        busy.value = false
    }
}
