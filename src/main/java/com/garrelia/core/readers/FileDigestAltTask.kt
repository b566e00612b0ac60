/*
 * Computes the file's SHA-256 digest as a string through BookFormats.
 */
package com.garrelia.core.readers

import java.io.File

class FileDigestAltTask(private val file: File) {
    suspend fun run(): String = BookFormats.computeSha256(file)
}
