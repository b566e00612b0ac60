package com.garrelia.desktop

import com.garrelia.core.client.BookFileSelection
import kotlinx.coroutines.CoroutineScope
import java.io.File

/** Coroutine task: reads each file into a name + bytes pair; unreadable files get null bytes. */
class ReadFilesToPairsTask(
    private val files: List<File>,
) {
    suspend fun runSuspend(scope: CoroutineScope): BookFileSelection {
        // A read failure yields null bytes instead of aborting, so every file keeps its name in
        // the selection and the others still load.
        val pairs = files.map { file ->
            file.name to runCatching { file.readBytes() }.getOrNull()
        }
        return BookFileSelection(pairs, BookMetadataManager.ImageHelper::isValidImage)
    }
}
