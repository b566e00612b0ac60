/*
 * Runs a supplied download into a destination file, relaying each progress fraction through a
 * coroutine on the controller's scope, and clears the book's tracking entries whatever the
 * outcome.
 */
package com.garrelia.desktop

import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookRecord
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Download lifecycle for [LibraryController]: drives a transfer, mirrors per-book
 * progress into [LibraryController.dictionaryState], discards partial files on
 * cancellation or failure, and opens the book when requested.
 */
internal object BookDownloader {
    suspend fun LibraryController.downloadWithProgress(
        download: suspend (File, (Double) -> Unit) -> Unit,
        destination: File,
        book: BookRecord,
        format: BookFile,
        openWhenDone: Boolean
    ) {
        val key = book.key
        var downloaded = false
        try {
            download(destination) { fraction ->
                scope.launch { ProgressUpdateTask.update(this@downloadWithProgress, book, fraction) }
            }
            downloadCount++
            downloaded = true
        } catch (e: CancellationException) {
            // Caught before the general handler because it is itself an Exception; the file and
            // its .part sibling go, then rethrowing keeps cancellation propagating.
            destination.delete()
            File(destination.path + ".part").delete()
            throw e
        } catch (e: Exception) {
            destination.delete()
            File(destination.path + ".part").delete()
            showError(Localizer.localize("“%1\$@” could not be downloaded: %2\$@", book.title, e.message ?: e::class.simpleName))
        } finally {
            // Runs on every outcome, so progress, format and job are dropped together.
            dictionaryState = dictionaryState - key
            downloadFormats = downloadFormats - key
            activeJobs.remove(key)
        }
        // Opening waits for cleanup and happens only after a successful transfer.
        if (downloaded && openWhenDone) startReading(book, format)
    }

    private object ProgressUpdateTask {
        fun update(controller: LibraryController, book: BookRecord, fraction: Double) {
            // Writes only while the key is still tracked, so progress coroutines running after the
            // finally block cannot re-add a finished download.
            if (book.key in controller.dictionaryState) controller.dictionaryState = controller.dictionaryState + (book.key to fraction)
        }
    }

}
