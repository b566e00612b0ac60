package com.garrelia.core.export

import java.io.File
import kotlinx.coroutines.CoroutineScope

class CopyFileJob(private val source: File, private val target: File) {
    /**
     * Same copy as CopyPathJob; all behaviour comes from ProgressContext.copyFile.
     */
    suspend fun runTyped(scope: CoroutineScope) { ProgressContext.copyFile(source, target) }
}
