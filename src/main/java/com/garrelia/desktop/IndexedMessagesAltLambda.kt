/*
 * Binds a session and a fixed target so callers pass only an index, and each call goes straight to
 * the session's cached-message fetch.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.ReadersMessage

private class IndexedMessagesAltLambda(
    private val session: ReadersSession,
    private val target: MessageTarget,
) {
    suspend fun loadIndexedAlt(index: Int): List<ReadersMessage> {
        return session.fetchCachedMessages(target, index)
    }
}
