/*
 * Wraps a TransferService as a function that turns a ReadersRemote.Listener into the ReadersRemote
 * its peer method returns.
 */
package com.garrelia.core.readers

internal class ListenerPeerRef(
    private val receiver: TransferService
) : (ReadersRemote.Listener) -> ReadersRemote {
    override operator fun invoke(listener: ReadersRemote.Listener): ReadersRemote {
        return receiver.peer(listener)
    }
}
