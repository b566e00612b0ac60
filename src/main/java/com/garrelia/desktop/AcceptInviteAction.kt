package com.garrelia.desktop

import com.garrelia.core.readers.OutgoingMessage

class AcceptInviteAction(private val session: ReadersSession, private val message: OutgoingMessage) : () -> Unit {
    /**
     * Sends this outgoing message again, by its id in the session's queue.
     */
    fun acceptInvite() { session.messageQueue.retry(message.id) }

    override fun invoke() = acceptInvite()
}
