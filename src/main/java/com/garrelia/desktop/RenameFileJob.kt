/*
 * Renames a stored file through the app state, writes a status line naming the result and sets the
 * error flag to match. Cancellation is rethrown untouched, and every other exception becomes a
 * "Not renamed" message.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.client.CalibreClientException
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/** Rename a stored file and report the name it now has. */
class RenameFileJob(
    private val app: AppState,
    private val file: BookFile,
    private val record: BookRecord,
    private val newName: String,
    private val errorVisible: MutableState<Boolean>,
    private val statusText: MutableState<String?>,
) {
    suspend fun runSuspend(scopes: CoroutineScope) {
        try {
            val updated =
                app.renameBookFile(
                    file = file,
                    book = record,
                    newName = newName,
                )
            // Clears any error left visible by an earlier failed attempt.
            errorVisible.value = false
            // The shown name comes from the updated record's file with the same format. If no file
            // matches, the requested name is shown instead.
            val renamed = updated.files.firstOrNull { it.formatName == file.formatName }
            statusText.value =
                Localizer.localize(
                    "Renamed “%1\$@”.",
                    renamed
                        ?.fileName ?: newName,
                )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            errorVisible.value = true
            // The detail uses the exception's message and falls back to errorMessage() when that
            // message is null.
            val detail =
                (error as? CalibreClientException)
                    ?.message ?: error.message ?: error.errorMessage()
            statusText.value = Localizer.localize("Not renamed: %1\$@", detail)
        }
    }
}
