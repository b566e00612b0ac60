package com.garrelia.desktop

import com.garrelia.core.readers.OutgoingMessage

class AcceptInviteAction(private val session: ReadersSession, private val message: OutgoingMessage) {
    /**
     * Accepts the invite identified by this outgoing message's id.
     */
    fun acceptInvite() { session.invites().accept(message.id) }
}
