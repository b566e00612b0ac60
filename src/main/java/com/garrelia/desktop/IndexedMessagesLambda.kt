/*
 * Holds a session and target so a caller supplies only an index, and the session's cache lookup
 * returns that index's messages.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.ReadersMessage

private class IndexedMessagesLambda(
    private val session: ReadersSession,
    private val target: MessageTarget,
) {
    suspend fun loadIndexed(index: Int): List<ReadersMessage> {
        return session.fetchCachedMessages(target, index)
    }
}
