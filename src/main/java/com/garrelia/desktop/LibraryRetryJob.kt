package com.garrelia.desktop

import com.garrelia.core.export.ImportedItem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/** Background body of a library sync for [item]; a failure's message is reported on the controller. */
internal class LibraryRetryJob(
    private val controller: LibraryController,
    private val item: ImportedItem,
) {
    suspend fun runWith(scope: CoroutineScope) {
        // A failure other than cancellation does not propagate from here; only its message, which may be
        // null, reaches the controller.
        scope.runCatching { BookImporter.syncItem(controller, item) }
            .onFailure { if (it is CancellationException) throw it; controller.reportError(it.message) }
    }
}
