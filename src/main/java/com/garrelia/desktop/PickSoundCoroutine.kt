/*
 * Imports a picked sound file for a book, turning any failure other than cancellation into text in
 * the given error state.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import java.io.File
import kotlin.coroutines.cancellation.CancellationException

private suspend fun pickSoundCoroutine(
    appState: AppState,
    file: File,
    record: BookRecord,
    isService: Boolean,
    flagState: State<Boolean>,
    errorText: MutableState<String>
) {
    try {
        importSoundFile(appState, file, record, isService, isSoundActive(appState, record, isService, flagState.value))
    } catch (e: CancellationException) {
        // Rethrown so cancellation still ends the coroutine instead of being caught below and
        // shown as an error.
        throw e
    } catch (e: Exception) {
        errorText.value = e.message ?: Localizer.localize("That file's sound cannot be played on this computer.")
    }
}
