/*
 * Deletes the file's whole parent directory and its contents, or returns null when the file has no
 * parent.
 */
package com.garrelia.core.readers

import java.io.File
import kotlin.io.deleteRecursively

class DeleteParentAltTask(private val file: File) {
    suspend fun run(): Boolean? = file.parentFile?.deleteRecursively()
}
