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
    private val flag: MutableState<Boolean>,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // Any exception thrown by importFonts is caught here, so the failure ends up in the status
        // state instead of leaving this coroutine.
        runCatching {
            importFonts(
                appState.bookmarkStore, files,
                onNeedsLocals = { updateProgressState(progress, it) },
                onBundled = { message, ok -> setStatusMessage(status, flag, message, ok) },
            )
        }.onFailure { e ->
            val message = e.message ?: e.javaClass.simpleName
            // The exception's class name stands in when it has no message, so status text is never
            // null.
            updateSelection(status, flag, message, true)
        }
    }

    private fun updateProgressState(
        state: MutableState<FontArchiveUnpacker.Plan?>,
        plan: FontArchiveUnpacker.Plan?,
    ) {
        state.value = plan
    }

    private fun setStatusMessage(
        state: MutableState<String>,
        state1: MutableState<Boolean>,
        s: String,
        z: Boolean,
    ) {
        updateSelection(state, state1, s, z)
    }
}
