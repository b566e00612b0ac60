/*
 * Imports one file through the library repository and yields null, instead of rethrowing, when the
 * import throws.
 */
package com.garrelia.desktop

import com.garrelia.core.export.ImportedItem
import java.io.File
import kotlinx.coroutines.CoroutineScope

class WriteFileLambda(private val controller: LibraryController, private val file: File) {
    suspend fun run(scope: CoroutineScope): ImportedItem? {
        return runCatching { controller.libraryRepository.importFile(file) }.getOrNull()
    }
}
