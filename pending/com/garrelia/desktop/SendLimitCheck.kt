package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.ReadersChatLimits
import com.garrelia.core.readers.ReadersMessage
import kotlinx.coroutines.CoroutineScope

// Checks the chat 'add' limits for the message before sending it
private suspend fun runCheck(
    scope: CoroutineScope,
    library: LibraryController,
    message: ReadersMessage,
    checking: MutableState<Boolean>,
    chatLimits: MutableState<ReadersChatLimits.Adds?>,
    fullText: Boolean,
    limit: Int,
    dropdownOpen: MutableState<Boolean>,
) {
    // A null response or one without adds is treated as no limit, so the message is still sent.
    val adds: ReadersChatLimits.Adds? = library.readersClient().fetchChatLimits(message.messageId)?.adds
    // Cleared before either branch, so checking is already false when sending starts or limits are
    // stored.
    checking.value = false
    if (adds == null || !adds.limited || adds.already) {
        // No add limit in force: send right away.
        sendMessageAsync(scope, checking, fullText, limit, library, message, dropdownOpen)
    } else {
        // Limit in force: nothing is sent here; the adds are only stored in chatLimits.
        chatLimits.value = adds
    }
}
