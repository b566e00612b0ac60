/*
 * Looks up or imports the shared document's record, exports any found record through the library,
 * then clears the loading flag.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.SharedDoc
import kotlinx.coroutines.CoroutineScope

internal class BookRecordRefresher(
    val controller: SharedLinkController,
    val doc: SharedDoc,
    val library: LibraryController,
    val loadingState: MutableState<Boolean>
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        controller.findOrImportRecord(doc)
            ?.let { library.exportBookFile(it) }
        // Reached even when no record is found, but skipped if a call above throws.
        loadingState.value = false
    }
}
