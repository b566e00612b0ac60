/*
 * Deletes the file, or a directory with everything in it, and reports success as a Boolean.
 */
package com.garrelia.core.readers

import java.io.File
import kotlin.io.deleteRecursively

class DeleteFileTask(private val file: File) {
    suspend fun run(): Boolean = file.deleteRecursively()
}
