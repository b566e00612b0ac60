/*
 * Recursively deletes the backup directory tree and returns whether deletion succeeded.
 */
package com.garrelia.core.export

import java.io.File
import kotlinx.coroutines.CoroutineScope

class DeleteBackupTreeJob(private val backupDir: File) {
    suspend fun runTyped(scope: CoroutineScope): Boolean = backupDir.deleteRecursively()
}
