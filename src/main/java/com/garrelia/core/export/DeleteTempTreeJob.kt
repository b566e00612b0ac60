/*
 * Recursively deletes the temporary directory tree and returns whether deletion succeeded.
 */
package com.garrelia.core.export

import java.io.File
import kotlinx.coroutines.CoroutineScope

class DeleteTempTreeJob(private val tempDir: File) {
    suspend fun runTyped(scope: CoroutineScope): Boolean = tempDir.deleteRecursively()
}
