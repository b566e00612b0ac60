/*
 * Imports one file as a book: it sizes the progress total by the file's byte length, scans it into
 * the library, then stores the summary's message on the task before returning the summary.
 */
package com.garrelia.desktop

import com.garrelia.core.export.ImportSummary
import com.garrelia.core.export.ImportedItem
import com.garrelia.core.export.ProgressContext
import com.garrelia.core.export.ProgressTask

class AddBookLambda(private val item: ImportedItem, private val controller: LibraryController) {
    suspend fun run(task: ProgressTask): ImportSummary {
        ProgressContext.fromCoroutine()?.setTotal(item.file.length())
        val summary = BookImporter.scanFiles(controller, listOf(item.file))
        task.summary = summary.buildMessage()
        return summary
    }
}
