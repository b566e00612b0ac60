package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.export.BookMessages
import com.garrelia.core.export.ExportBatch
import com.garrelia.core.export.ExportFormat
import com.garrelia.core.export.ProgressContext
import com.garrelia.core.export.ShareChoice
import com.garrelia.core.localization.Localizer.localize
import com.garrelia.core.model.BookRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Book export to a folder, either in a chosen format or for a share choice.
 * Tracks the progress status while an export is prepared and the outcome of
 * the last export.
 */
internal class BookExporter(
    private val exportContext: LibraryController,
    private val scope: CoroutineScope,
) {

    /** Non-null while preparing an export; guards re-runs. */
    var status: String? by mutableStateOf(null)

    // Outcome of the last export.
    var result: String? by mutableStateOf(null)

    val isBusy: Boolean get() = status != null

    /** Exports [records] in [format]; does nothing while busy, with no records, or when no folder is chosen. */
    fun exportBooks(
        records: List<BookRecord>,
        format: ExportFormat = ExportFormat.files,
        folder: File? = null,
    ) {
        if (isBusy || records.isEmpty()) return
        // A cancelled picker returns here, before status is set, so the exporter never stays busy.
        val dir = folder ?: chooseFolder(localize("Export")) ?: return
        status = localize("Preparing…")
        scope.launch {
            val batch = exportContext.storageRepository.run(
                BookMessages.preparingMessage(records, exporting = false),
            ) { task ->
                ProgressContext.fromCoroutine()?.let { progress ->
                    progress.setTotal(
                        BookMessages.totalSizeOfMatchingFiles(
                            records.map { book ->
                                book to exportContext.store.matchingFormats(book, emptySet())
                            },
                        ),
                    )
                }
                exportContext.store.exportBooks(
                    records,
                    format,
                    onProgress = {
                        status = it
                        task.status = it
                    },
                )
            }
            // Cleared before copying, so isBusy covers only the preparation step, not the copy
            // into the folder.
            status = null
            runExport(batch, dir, isShare = false)
        }
    }

    /** Exports [records] for [choice]; does nothing while busy, with no records, or when no folder is chosen. */
    fun exportBooks(
        records: List<BookRecord>,
        choice: ShareChoice,
        folder: File? = null,
    ) {
        if (isBusy || records.isEmpty()) return
        val dir = folder ?: chooseFolder(localize("Export")) ?: return
        status = localize("Preparing…")
        scope.launch {
            val batch = exportContext.storageRepository.run(
                BookMessages.preparingMessage(records, exporting = true),
            ) { task ->
                ProgressContext.fromCoroutine()?.let { progress ->
                    progress.setTotal(
                        BookMessages.totalSizeOfMatchingFiles(
                            records.map { book ->
                                book to exportContext.store.matchingFormats(book, choice.formats)
                            },
                        ),
                    )
                }
                exportContext.store.exportBooks(
                    records,
                    choice,
                    callback = {
                        status = it
                        task.status = it
                    },
                )
            }
            status = null
            runExport(batch, dir, isShare = true)
        }
    }

    /**
     * Copy an export batch to a chosen folder (collision-suffixed) and delete
     * the temp batch. Per-file failures are collected so a disk error for one
     * book doesn't abort (or orphan the temp folder of) the whole export.
     */
    private suspend fun runExport(
        batch: ExportBatch,
        dir: File,
        isShare: Boolean,
    ) {
        // With no exported files there is nothing to copy, so only cleanup and the failure summary
        // remain.
        if (batch.files.isEmpty()) {
            // Nothing exported: clean up the temp batch folder and summarize the failures.
            withContext(Dispatchers.IO) { batch.folder.deleteRecursively() }
            result = BookMessages.nothingExportedMessage(batch.failures, isShare)
            return
        }
        // Starts from the preparation failures so the summary lists both those and copy failures.
        val failures = batch.failures.toMutableList()
        val written =
            withContext(Dispatchers.IO) {
                var saved = 0
                for (src in batch.files) {
                    var target = File(dir, src.name)
                    var n = 2
                    while (target.exists()) {
                        // Directories and extensionless files get the counter at the end of the
                        // whole name; other files keep their extension after it, so "a.epub"
                        // becomes "a (2).epub", then "a (3).epub".
                        val ext = if (src.extension.isNotEmpty() && !src.isDirectory) ".${src.extension}" else ""
                        target = File(dir, "${if (ext.isEmpty()) src.name else src.nameWithoutExtension} ($n)$ext")
                        n++
                    }
                    runCatching {
                        if (src.isDirectory) src.copyRecursively(target) else src.copyTo(target)
                    }.fold(
                        onSuccess = { saved++ },
                        onFailure = { e -> failures += e.errorMessage().ifEmpty { e.toString() } },
                    )
                }
                // Runs even when copies failed, because each copy's exception is caught above, so
                // the temp batch folder is always removed.
                batch.folder.deleteRecursively()
                saved
            }
        // The last argument is true only when at least one file or folder was copied.
        result = BookMessages.exportResultSummary(written, failures, written > 0)
    }
}
