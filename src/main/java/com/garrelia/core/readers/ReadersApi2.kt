package com.garrelia.core.readers

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The Readers calls, seen by the coupling and support logic.
 */
interface ReadersApi2 {
    /** One call, its answer left as raw JSON for the caller to decode. */
    suspend fun request(method: String, path: String, body: JsonObject?): JsonElement

    companion object {
        /**
         * The only implementation shown; callers reach the client through the interface.
         */
        fun create(client: ReadersClient): ReadersApi2 = ClientReadersApi(client)

        private class ClientReadersApi(private val client: ReadersClient) : ReadersApi2 {
            // Decoding to JsonElement accepts any JSON shape, so typing is left to the caller.
            override suspend fun request(method: String, path: String, body: JsonObject?): JsonElement =
                client.request(method, path, body, serializer = JsonElement.serializer())
        }
    }
}
