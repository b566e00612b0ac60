/*
 * Binds one message and the sending, pending and sent states, so that a submit callback that takes
 * only the text and a flag can call sendSubmittedText.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.ReadersMessage
import kotlinx.coroutines.CoroutineScope

class SubmitTextHandler(
    private val message: ReadersMessage,
    private val library: LibraryController,
    private val scope: CoroutineScope,
    private val sending: androidx.compose.runtime.MutableState<Boolean>,
    private val session: ReadersSession,
    private val pending: androidx.compose.runtime.MutableState<List<ReadersMessage>>,
    private val sent: androidx.compose.runtime.MutableState<List<ReadersMessage>>,
) {
    fun onSubmit(text: String, flag: Boolean) {
        sendSubmittedText(library, scope, sending, session, pending, sent, message, text, flag)
    }
}
