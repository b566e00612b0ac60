/*
 * Sends and fetches signals for a shared item through ReadersClient. sendSignal posts a JSON body
 * naming recipient, channel, kind and data to v1/shared/{id}/signal. listSignals reads from the
 * same path and unwraps the signal list from the response.
 */
package com.garrelia.core.readers

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object SharedSignalsApi {

suspend fun sendSignal(
    client: ReadersClient,
    sharedId: Int,
    toId: Int,
    channel: String,
    kind: String,
    data: String
) {
    // The response is decoded as a plain JsonObject and not returned.
    client.request(
        "POST",
        "v1/shared/$sharedId/signal",
        buildJsonObject {
            put("to", toId)
            put("channel", channel)
            put("kind", kind)
            put("data", data)
        },
        emptyMap(),
        JsonObject.serializer()
    )
}

suspend fun listSignals(
    client: ReadersClient,
    id: Int,
    after: Int,
    channel: String?
): List<SharedSignal> {
    // The after value is always sent, but channel is left out of the query when null.
    val query = buildMap {
        put("after", after.toString())
        if (channel != null) put("channel", channel)
    }
    return client.request(
        "GET",
        "v1/shared/$id/signal",
        null,
        query,
        SharedSignalsList.serializer()
    ).signals
}
}
