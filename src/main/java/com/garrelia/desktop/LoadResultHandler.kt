/*
 * Prepares a file for upload, then either stores the result as a pending draft or sends it at once
 * as an attachment to the target.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.MessageTarget
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import java.io.File

internal class LoadResultHandler(
    private val library: LibraryController,
    private val file: File,
    private val draft: MutableState<ReadyToSend?>,
    private val session: ReadersSession,
    private val target: MessageTarget,
) {
    suspend fun runWith(scope: CoroutineScope) {
        // A null result returns early, so nothing is stored or sent; otherwise result.ask picks
        // the draft path over sending.
        val result = prepareUpload(library, file) ?: return
        if (result.ask) setPendingDraft(draft, result)
        else sendFileAttachment(session, target, library, result)
    }
}
