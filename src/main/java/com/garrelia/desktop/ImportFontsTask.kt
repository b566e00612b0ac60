/*
 * Finishes a prepared font archive import: without keepFiles the plan is deleted, otherwise font
 * names are extracted into the bookmark store and the outcome or error is written to status and
 * flag through updateSelection.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.archive.FontArchiveUnpacker
import com.garrelia.core.localization.Localizer
import kotlinx.coroutines.CoroutineScope

private class ImportFontsTask(
    private val keepFiles: Boolean,
    private val plan: FontArchiveUnpacker.Plan,
    private val appState: AppState,
    private val status: MutableState<String>,
    private val flag: MutableState<Boolean>,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // Without confirmation the prepared plan is discarded instead of imported.
        if (!keepFiles) {
            FontArchiveUnpacker.delete(plan)
            return
        }
        runCatching { extractFontNames(appState.bookmarkStore, plan) }
            .onSuccess { list ->
                val s = if (list.isEmpty()) Localizer.localize("No fonts were imported.")
                    else Localizer.localize("Imported: %1\$@.", list.joinToString(", "))
                // An empty result counts as a failure; for extracted names A and B the localized
                // message receives the single argument "A, B".
                updateSelection(status, flag, s, list.isEmpty())
            }
            .onFailure { e ->
                val message = e.message ?: e.javaClass.simpleName
                updateSelection(status, flag, message, true)
            }
    }
}
