package com.garrelia.desktop

import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.ReadersMessage
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the message for [target] at [instant] from the message store off the main thread and,
 * if there is one, hands it to [onMessage].
 */
internal class LoadMessageAndDeliver(
    private val onMessage: (ReadersMessage) -> Unit,
    private val session: ReadersSession,
    private val target: MessageTarget,
    private val instant: Instant?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val msg = withContext(Dispatchers.IO) {
            // instant must be non-null whenever a message store exists; without a store the
            // argument is never evaluated.
            session.messageStore.database()?.getMessageAtOrAfter(target, instant!!)
        }
        // With no store or no matching message, onMessage is never called.
        if (msg != null) onMessage(msg)
    }
}
