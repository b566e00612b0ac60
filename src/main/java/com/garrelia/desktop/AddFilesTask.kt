/*
 * Runs the library's add-files operation for one book and reports the outcome through three
 * Compose states: status text, a failure flag and a busy flag. Cancellation is rethrown untouched;
 * any other exception becomes a localized failure message.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/** Coroutine task: adds copied files to the book, reporting the summary. */
class AddFilesTask(
    private val library: LibraryController,
    private val files: List<File>,
    private val record: BookRecord,
    private val status: MutableState<String>,
    private val failed: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        try {
            val result = library.addFilesToBook(files, record)
            // An empty result sets the failure flag, so its summary shows as an error.
            status.value = result.summary(); failed.value = result.isEmpty
        } catch (e: CancellationException) {
            // Rethrown so cancellation propagates, which also skips the busy reset below.
            throw e
        } catch (e: Exception) {
            failed.value = true
            status.value = Localizer.localize("Not added: %1\$@", e.errorMessage())
        }
        // Reached after success and after a handled failure.
        busy.value = false
    }
}
