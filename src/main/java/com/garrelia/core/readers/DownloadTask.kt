package com.garrelia.core.readers

import java.io.File

class DownloadTask(
    private val client: ReadersClient,
    private val book: DeviceBook,
    private val file: File,
    private val tracker: DeviceSendManager,
    private val key: String,
    private val total: Long,
) {
    // Replaces the entry for the key with one carrying the new fraction; a zero total counts as one byte.
    private fun updateFraction(tracker: DeviceSendManager, key: String, received: Long, total: Long) {
        // Example: 512 received of 2048 gives 0.25; a key with no entry stays absent.
        tracker.progress[key]?.let { tracker.progress = tracker.progress + (key to it.copy(fraction = received.toDouble() / maxOf(1L, total))) }
    }

    private fun reportProgress(tracker: DeviceSendManager, key: String, total: Long, received: Long) {
        tracker.runUpdate { updateFraction(tracker, key, received, total) }
    }

    /**
     * Each onBytes value is used as the running total received, not a chunk size.
     */
    suspend fun run() = DeviceApi.uploadBookFile(
        client = client,
        id = book.id,
        file = file,
        onProgress = { bytes -> reportProgress(tracker, key, total, bytes) },
    )
}
