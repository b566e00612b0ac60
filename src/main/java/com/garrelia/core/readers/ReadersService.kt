package com.garrelia.core.readers

/** Sends and fetches Readers signals. */
interface ReadersService {
    suspend fun sendSignal(type: String, payload: String)

    suspend fun fetchSignals(count: Int): ReadersSignals
}
