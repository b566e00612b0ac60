package com.garrelia.core.readers

/**
 * Each call hands the listener straight to TransferService.peer.
 */
internal class ListenerPeerRef(
    private val receiver: TransferService
) : (TransferPeer.Listener) -> TransferPeer {
    override operator fun invoke(listener: TransferPeer.Listener): TransferPeer {
        return receiver.peer(listener)
    }
}
