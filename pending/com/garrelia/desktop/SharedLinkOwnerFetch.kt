package com.garrelia.desktop

import com.garrelia.core.readers.SharedLink
import kotlinx.coroutines.CoroutineScope

private class SharedLinkOwnerFetch(
    val link: SharedLink,
    val controller: SharedLinkController,
    val onDone: () -> Unit,
    val library: LibraryController
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // Owners revoke the link; any other role unshares it instead.
        val message = if (link.role == "owner") {
            controller.readerHost.revokeLink(link.docId)
        } else {
            controller.readerHost.unshareLink(link.docId)
        }
        // A null result leaves the status message as it was. onDone runs either way.
        message?.let { library.statusMessage = it }
        onDone()
    }
}
