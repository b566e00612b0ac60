/*
 * Holds a controller and imported item so that a later runWith call passes both to
 * BookImporter.uploadBook.
 */
package com.garrelia.desktop

import com.garrelia.core.export.ImportedItem
import kotlinx.coroutines.CoroutineScope

/** Background body of uploading [item]'s book. */
internal class DeviceSyncJob(
    private val controller: LibraryController,
    private val item: ImportedItem,
) {
    suspend fun runWith(scope: CoroutineScope) {
        // Unlike the sync jobs, nothing here catches failures, so any exception from the upload
        // reaches the caller.
        BookImporter.uploadBook(controller, item)
    }
}
