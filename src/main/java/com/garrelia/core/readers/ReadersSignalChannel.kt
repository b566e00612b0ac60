package com.garrelia.core.readers

// Signal channel of one document, fetched and sent through a [ReadersClient].
internal class ReadersSignalChannel(
    private val clientProvider: () -> ReadersClient,
    private val docId: Int,
    private val peerId: Int,
    private val channelName: String,
) : ReadersService {

    /**
     * The provider is called on every send, so each call uses whichever client it returns then.
     */
    override suspend fun sendSignal(kind: String, data: String) =
        SharedSignalsApi.sendSignal(clientProvider(), docId, peerId, channelName, kind, data)

    override suspend fun fetchSignals(since: Int): ReadersSignals {
        val all = SharedSignalsApi.listSignals(clientProvider(), docId, since, channelName)
        // Only the signals sent by the peer are kept.
        val signals = all.filter { it.from == peerId }.map {
            // The source id is not carried over.
            ReadersSignal(id = it.id, kind = it.kind, data = it.data)
        }
        return ReadersSignals(signals = signals)
    }
}
