package com.garrelia.core.readers

/**
 * Lets a TransferService stand in wherever a plain Listener-to-peer function is expected.
 */
internal class TransferPeerRef(
    private val receiver: TransferService
) : (TransferPeer.Listener) -> TransferPeer {
    override operator fun invoke(listener: TransferPeer.Listener): TransferPeer {
        return receiver.peer(listener)
    }
}
