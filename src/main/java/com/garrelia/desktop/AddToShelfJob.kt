/*
 * Turns one controller call into updates of three Compose states held by the caller: the status
 * text, a failed flag and a busy flag, which runSuspend clears last.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.model.FilesAdded
import java.io.File
import java.util.concurrent.CancellationException

/** Adds the files to the book, stores the status text and rethrows cancellation. */
internal class AddToShelfJob(
    private val controller: LibraryController,
    private val files: List<File>,
    private val record: BookRecord,
    private val status: MutableState<String?>,
    private val failed: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun runSuspend() {
        try {
            val added: FilesAdded = controller.addFilesToBook(files, record)
            status.value = added.summary()
            // An empty FilesAdded counts as a failure even though nothing threw, so the summary is
            // shown with the failed flag set.
            failed.value = added.isEmpty
        } catch (e: CancellationException) {
            throw e // keep cancellation cooperative
        } catch (e: Exception) {
            failed.value = true
            status.value = Localizer.localize("Not added: %1\$@", errorMessage(e))
        }
        // Skipped when cancellation is rethrown, so busy keeps its value then.
        busy.value = false
    }
}
