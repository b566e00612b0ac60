/*
 * Scans a batch of files and folders into the library, after setting the progress total to their
 * combined byte size, then records the summary message and whether the task was stopped.
 */
package com.garrelia.desktop

import com.garrelia.core.export.BookBundler
import com.garrelia.core.export.ImportSummary
import com.garrelia.core.export.ProgressContext
import com.garrelia.core.export.ProgressTask
import java.io.File
import kotlin.jvm.internal.Ref

class ComputeSizeLambda(private val files: List<File>, private val controller: LibraryController, private val stoppedFlag: Ref.BooleanRef) {
    suspend fun run(task: ProgressTask): ImportSummary {
        // Directories count with the total size of all files inside them
        ProgressContext.fromCoroutine()?.setTotal(files.sumOf { if (it.isDirectory) BookBundler.listFilesRecursive(it).sumOf { f -> f.length() } else it.length() })
        val summary = BookImporter.scanFiles(controller, files)
        task.summary = summary.buildMessage()
        // This is read after the scan, so a stop requested during scanning reaches the caller.
        stoppedFlag.element = task.stopped
        return summary
    }
}
