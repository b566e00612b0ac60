/*
 * Sends a friend request to a person with the trimmed text read from a Compose state when the
 * lambda runs; the message and both flags pass through unchanged, and onDone runs only if the
 * session reports the request as sent.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.readers.ReadersPerson
import kotlinx.coroutines.CoroutineScope

private class ShareWithFriendSendLambda(
    private val session: ReadersSession,
    private val person: ReadersPerson,
    private val message: String,
    private val flagOne: Boolean,
    private val flagTwo: Boolean,
    private val onDone: () -> Unit,
    private val textState: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val text = textState.value.trim()
        val sent = session.requestFriendship(person, text, message, flagOne, flagTwo)
        if (sent) {
            onDone()
        }
    }
}
