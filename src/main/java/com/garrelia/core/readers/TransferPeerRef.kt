/*
 * Adapts a TransferService into a function that builds a ReadersRemote for a given listener
 * through its peer method.
 */
package com.garrelia.core.readers

internal class TransferPeerRef(
    private val receiver: TransferService
) : (ReadersRemote.Listener) -> ReadersRemote {
    override operator fun invoke(listener: ReadersRemote.Listener): ReadersRemote {
        return receiver.peer(listener)
    }
}
