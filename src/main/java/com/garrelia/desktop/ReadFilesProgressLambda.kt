/*
 * Scans media files of one kind and writes localized "Reading x of y" progress into a ProgressTask
 * summary.
 */
package com.garrelia.desktop

import com.garrelia.core.export.ProgressTask
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.MediaKind2
import com.garrelia.core.media.MediaScan
import kotlinx.coroutines.CoroutineScope
import java.io.File

internal class ReadFilesProgressLambda(
    private val files: List<File>,
    private val kind: MediaKind2,
    private val task: ProgressTask,
) {
    suspend fun runSuspend(scope: CoroutineScope): MediaScan =
        MediaScanner.readMediaFiles(
            files = files,
            kind = kind,
            onProgress = { index, total -> reportProgress(task, index, total) },
        )

    private fun reportProgress(task: ProgressTask, index: Int, total: Int) {
        // When the total is zero, nothing is written, so the summary keeps its previous text.
        if (total > 0) {
            // The positional placeholders take the index first and then the total, so index 3 with
            // total 10 reads as 3 of 10.
            task.setSummary(
                Localizer.localize("Reading %1\$@ of %2\$@…", *arrayOf<Any?>(index, total)),
            )
        }
    }
}

/**
 * A private helper that assigns the text directly to the summary.
 */
private fun ProgressTask.setSummary(text: String) {
    summary = text
}
