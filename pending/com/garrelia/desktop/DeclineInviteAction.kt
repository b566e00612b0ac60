package com.garrelia.desktop

import com.garrelia.core.readers.OutgoingMessage

class DeclineInviteAction(private val session: ReadersSession, private val message: OutgoingMessage) {
    /**
     * Declines the invite identified by this outgoing message's id.
     */
    fun declineInvite() { session.invites().decline(message.id) }
}
