package com.garrelia.desktop

import com.garrelia.core.readers.OutgoingMessage

class DeclineInviteAction(private val session: ReadersSession, private val message: OutgoingMessage) : () -> Unit {
    /**
     * Takes this outgoing message out of the session's queue, by its id.
     */
    fun declineInvite() { session.messageQueue.cancel(message.id) }

    override fun invoke() = declineInvite()
}
