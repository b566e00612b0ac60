/*
 * Deletes the file or directory tree, returning true only if everything was removed.
 */
package com.garrelia.desktop

import java.io.File
import kotlinx.coroutines.CoroutineScope

class DeleteFileTask(private val file: File) {
    suspend fun run(scope: CoroutineScope) = file.deleteRecursively()
}
