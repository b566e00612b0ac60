/*
 * Deletes one stored format of a book through the app state and reports the outcome in a status
 * text. On failure it also raises an error flag. The busy flag is released after a success or a
 * reported failure.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/** Delete a stored file of the book. */
class DeleteFileJob(
    private val app: AppState,
    private val file: BookFile,
    private val record: BookRecord,
    private val statusText: MutableState<String?>,
    private val errorVisible: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun runSuspend(scopes: CoroutineScope) {
        try {
            app.deleteFormat(
                file = file,
                book = record,
            )
            statusText.value = Localizer.localize("%1\$@ deleted.", file.formatName)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            errorVisible.value = true
            statusText.value = Localizer.localize("Not deleted: %1\$@", error.errorMessage())
        }
        busy.value = false
    }
}
