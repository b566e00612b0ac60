/*
 * Bundles the arguments for one voice message send and passes them, with a caller-supplied
 * progress callback, to sendVoiceMessage, returning the message it produces.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.ReadersMessage
import java.io.File

class ImportProgressCollector(
    private val library: LibraryController,
    private val file: File,
    private val duration: Double,
    private val target: MessageTarget,
) {
    suspend fun runWith(progressCallback: (Double) -> Unit): ReadersMessage =
        sendVoiceMessage(library, file, duration, target, progressCallback)
}
