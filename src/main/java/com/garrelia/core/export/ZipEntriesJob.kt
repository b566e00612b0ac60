/*
 * Writes each listed file into a new zip under its given relative path, creating the zip's parent
 * directory first.
 */
package com.garrelia.core.export

import com.garrelia.core.archive.ZipWriter
import java.io.File
import kotlinx.coroutines.CoroutineScope

class ZipEntriesJob(private val zipFile: File, private val entries: List<Pair<File, String>>) {
    suspend fun runTyped(scope: CoroutineScope) {
        zipFile.parentFile.mkdirs()
        ZipWriter(zipFile).use { zip ->
            entries.forEach { (f, rel) -> zip.addFile(f, rel) }
            zip.finish()
        }
    }
}
