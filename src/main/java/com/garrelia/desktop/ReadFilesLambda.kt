/*
 * Runs the progress-reporting media scan off the calling thread and returns its MediaScan result.
 */
package com.garrelia.desktop

import com.garrelia.core.export.ProgressTask
import com.garrelia.core.media.MediaKind2
import com.garrelia.core.media.MediaScan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

// Reads the files on the IO dispatcher, then clears the task's progress summary.
internal class ReadFilesLambda(
    private val files: List<File>,
    private val kind: MediaKind2,
) {
    suspend fun runSuspend(reader: ProgressTask): MediaScan {
        // The IO scope is passed on as `this`, and withContext returns the scan once reading
        // finishes.
        val scan = withContext(Dispatchers.IO) {
            ReadFilesProgressLambda(
                files = files,
                kind = kind,
                task = reader,
            ).runSuspend(this)
        }
        // This runs only after a successful read; if reading throws, the last progress text stays
        // on the task.
        reader.summary = ""
        return scan
    }
}
