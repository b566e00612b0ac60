/*
 * Sends a book through the controller, stores a localized message paired with an error flag (false
 * on success), then clears the busy flag.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import java.util.concurrent.CancellationException

internal suspend fun uploadResultLambda(controller: LibraryController, record: BookRecord, fileName: String, status: MutableState<Pair<String, Boolean>?>, busy: MutableState<Boolean>) {
    status.value = try {
        controller.sendBook(book = record)
        Pair(Localizer.localize("Uploaded to %1\$@. The copy on this device is kept.", fileName), false)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Pair(Localizer.localize("Not uploaded: %1\$@", errorMessage(error)), true)
    }
    busy.value = false
}
