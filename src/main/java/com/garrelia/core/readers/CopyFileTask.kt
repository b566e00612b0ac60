/*
 * Copies the source file into the target directory under its own name, replacing any existing
 * file, and returns the copy.
 */
package com.garrelia.core.readers

import java.io.File

class CopyFileTask(
    private val source: File,
    private val targetDir: File,
) {
    suspend fun run(): File = source.copyTo(File(targetDir, source.name), true)
}
