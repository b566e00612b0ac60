package com.garrelia.core.notes

/**
 * Transport for [HttpCall]s.
 */
interface HttpClient {
    /** Sends [call] and returns its response. */
    suspend fun send(call: HttpCall): HttpResponse
}
