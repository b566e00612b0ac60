package com.garrelia.core.export

import java.io.File
import kotlinx.coroutines.CoroutineScope

class CopyPathJob(private val source: File, private val target: File) {
    /**
     * Same copy as CopyFileJob; errors from ProgressContext.copyFile propagate unchanged.
     */
    suspend fun runTyped(scope: CoroutineScope) { ProgressContext.copyFile(source, target) }
}
