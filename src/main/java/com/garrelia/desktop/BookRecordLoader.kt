/*
 * Imports the file with its shared document through the link controller, then exports the
 * resulting book record via the library.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.SharedDoc
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class BookRecordLoader(
    val controller: SharedLinkController,
    val file: File,
    val doc: SharedDoc,
    val library: LibraryController
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        val record = controller.importFile(file, doc)
        // A null record skips the export.
        record?.let { library.exportBookFile(it) }
    }
}
