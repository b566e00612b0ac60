/*
 * Refreshes the messages for a target through the session, passing 3 as the second argument.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.MessageTarget
import kotlinx.coroutines.CoroutineScope

class ReaderSyncLambda(private val session: ReadersSession, private val target: MessageTarget) {
    suspend fun runSuspend(scope: CoroutineScope) {
        session.refreshMessages(target, 3)
    }
}
