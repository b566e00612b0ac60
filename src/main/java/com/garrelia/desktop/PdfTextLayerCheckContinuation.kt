/*
 * Sets pdfLoadedState to whether a stored password exists for the session's local PDF replica
 * file, checked on the IO dispatcher. Online sessions and other formats give false without a disk
 * lookup.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.model.BookFormat
import com.garrelia.core.reader.PdfPasswordManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PdfTextLayerCheckContinuation(
    private val bookSession: BookSession,
    private val pdfLoadedState: MutableState<Boolean>,
) {
    suspend fun run() {
        val loaded = if (
            bookSession.file.format == BookFormat.pdf && !bookSession.online
        ) withContext(Dispatchers.IO) {
                PdfPasswordManager.hasStoredPassword(
                    PdfPasswordManager.replicaFile(bookSession.localFile, bookSession.file.formatName),
                )
            } else false
        pdfLoadedState.value = loaded
    }
}
