/*
 * Runs importFonts on the given files against the app's bookmark store and reports through three
 * Compose states: progress receives each plan from the onNeedsLocals callback, while status and
 * failed are written together through updateSelection for callback messages and for thrown errors
 * alike.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.archive.FontArchiveUnpacker
import java.io.File
import kotlinx.coroutines.CoroutineScope

private class ImportFilesTask(
    private val appState: AppState,
    private val files: List<File>,
    private val progress: MutableState<FontArchiveUnpacker.Plan?>,
    private val status: MutableState<String>,
    private val failed: MutableState<Boolean>,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        runCatching {
            importFonts(
                appState.bookmarkStore, files,
                onNeedsLocals = { updateProgressState(progress, it) },
                onBundled = { message, isFailure -> setStatusMessage(status, failed, message, isFailure) },
            )
        }.onFailure { e ->
            val message = e.message ?: e.javaClass.simpleName
            // Any exception from importFonts is caught here; its message, or the exception's
            // simple class name when the message is null, is reported with the failure flag set.
            updateSelection(status, failed, message, true)
        }
    }

    private fun updateProgressState(
        state: MutableState<FontArchiveUnpacker.Plan?>,
        plan: FontArchiveUnpacker.Plan?,
    ) {
        state.value = plan
    }

    private fun setStatusMessage(
        status: MutableState<String>,
        failed: MutableState<Boolean>,
        text: String,
        isFailure: Boolean,
    ) {
        updateSelection(status, failed, text, isFailure)
    }
}
