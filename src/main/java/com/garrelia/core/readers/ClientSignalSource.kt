package com.garrelia.core.readers

/**
 * [ReadersService] for one loan, backed by the [ReadersClient] that
 * [clientProvider] returns on each call.
 */
class ClientSignalSource(
    private val clientProvider: () -> ReadersClient,
    private val loanId: Int,
) : ReadersService {
    override suspend fun sendSignal(kind: String, data: String) {
        // The fully qualified name calls the top-level function, not this override. The provider
        // runs on every call, so a replaced client is used.
        com.garrelia.core.readers.sendSignal(clientProvider(), loanId, kind, data)
    }

    override suspend fun fetchSignals(after: Int): ReadersSignals =
        com.garrelia.core.readers.fetchSignals(clientProvider(), loanId, after)
}
