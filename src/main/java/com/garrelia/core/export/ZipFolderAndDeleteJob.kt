/*
 * Zips every file under a folder, then deletes the folder and returns whether the deletion
 * succeeded.
 */
package com.garrelia.core.export

import com.garrelia.core.archive.ZipWriter
import java.io.File
import kotlinx.coroutines.CoroutineScope

class ZipFolderAndDeleteJob(private val zipFile: File, private val folder: File) {
    suspend fun runTyped(scope: CoroutineScope): Boolean {
        zipFile.parentFile.mkdirs()
        ZipWriter(zipFile).use { zip ->
            folder.walkTopDown().filter { it.isFile }.sortedBy { it.path }.forEach { f ->
                val rel = f.relativeTo(folder).invariantSeparatorsPath
                // Entries are sorted, use forward slashes and sit under the folder's own name, so
                // a/b.txt in folder docs becomes docs/a/b.txt.
                zip.addFile(f, "${folder.name}/$rel")
            }
            zip.finish()
        }
        return folder.deleteRecursively()
    }
}
