/*
 * Recursively deletes the source directory tree and returns whether deletion succeeded.
 */
package com.garrelia.core.export

import java.io.File
import kotlinx.coroutines.CoroutineScope

class DeleteSourceTreeJob(private val sourceDir: File) {
    suspend fun runTyped(scope: CoroutineScope): Boolean = sourceDir.deleteRecursively()
}
