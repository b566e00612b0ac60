/*
 * Adapts the transport's file download for one format into the function shape downloadWithProgress
 * takes.
 */
package com.garrelia.desktop

import com.garrelia.core.client.CalibreTransport
import com.garrelia.core.model.BookFile
import java.io.File

internal class FileDownloadTask(
    private val client: CalibreTransport,
    private val format: BookFile
) : suspend (File, (Double) -> Unit) -> Unit {
    override suspend fun invoke(destination: File, onProgress: (Double) -> Unit) {
        // Fetches the format's URL into destination, passing progress callbacks straight through.
        client.downloadFile(format.url, destination, onProgress)
    }
}
