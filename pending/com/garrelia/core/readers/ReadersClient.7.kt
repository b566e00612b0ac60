package com.garrelia.core.readers

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// This file shows part of the ReadersClient class: its poll calls, its raw byte
// transfer, and the JSON setup and small serialized wrappers that go with them.
// The class uses these members, which are declared in other parts of it:
//   val server: String
//   fun applyHeaders(builder: Request.Builder): Request.Builder
//   suspend fun <T> request(method: String, path: String, body: JsonObject?, headers: Map<String, String>?, serializer: KSerializer<T>, timeout: Long?, onProgress: ((Double) -> Unit)?): T
//   fun parseError(status: Int, message: String): ApiException
class ReadersClient(
    private val baseUrl: String = ClientInfo.defaultBaseUrl,
    private var authToken: String? = null,
    private val httpClient: OkHttpClient = OkHttpClient()
) {
    private var tokenProvider: (() -> String?)? = null

    /** Fetches one poll of a club. */
    suspend fun getPoll(pollId: Int, clubId: Int): ReadersPoll {
        return request(
            method = "GET",
            path = "v1/clubs/$clubId/polls/$pollId",
            serializer = ReadersPoll.serializer(),
        )
    }

    /** Records this member's vote and answers with the updated poll. */
    suspend fun votePoll(choices: List<Int>, pollId: Int, clubId: Int): ReadersPoll {
        return request(
            method = "POST",
            path = "v1/clubs/$clubId/polls/$pollId/vote",
            body = buildJsonObject { put("choices", JsonArray(choices.map { JsonPrimitive(it) })) },
            serializer = ReadersPoll.serializer(),
        )
    }

    /** Performs a request whose reply is raw bytes rather than JSON. */
    suspend fun requestBytes(
        method: String,
        path: String,
        bytes: ByteArray? = null,
        contentType: String = "application/octet-stream",
    ): ByteArray = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        val url = server.trimEnd('/') + "/" + path
        val requestBuilder = Request.Builder().url(url)
        val body = when {
            bytes != null -> bytes.toRequestBody(contentType.toMediaType())
            method == "PUT" || method == "POST" ->
                // OkHttp requires a body for POST and PUT, so an empty one is sent.
                ByteArray(0).toRequestBody(null)
            else -> null
        }

        val request = applyHeaders(requestBuilder.method(method, body)).build()

        // Any failure to execute the call becomes an ApiException with status 0 and code
        // "unreachable". The cause's message is included, or its class name when the message is
        // null.
        val response = try {
            httpClient.newCall(request).execute()
        } catch (e: Exception) {
            val detail = e.message ?: e::class.simpleName
            throw ApiException(0, "unreachable", "The Calibre Reader server could not be reached ($detail).")
        }

        // use closes the response on every path, including when parseError's exception is thrown.
        response.use { resp ->
            val rawBytes = resp.body?.bytes() ?: ByteArray(0)
            // The body is read before the status check so an error reply's text reaches
            // parseError. A missing body counts as empty.
            if (!resp.isSuccessful) {
                throw parseError(resp.code, String(rawBytes, Charsets.UTF_8))
            }
            rawBytes
        }
    }

    /** Performs a request that decodes the reply as a generic JSON value. */
    suspend fun requestJson(method: String, path: String, body: JsonObject? = null): JsonElement {
        return request(method = method, path = path, body = body, serializer = JsonElement.serializer())
    }

    companion object {
        /**
         * Volatile makes a new value set on one thread visible to requests on other threads.
         */
        @Volatile
        var userAgent: String = buildUserAgent(appVersion(), null, null, platformInfo())

        /**
         * appVersion() runs once, on first access.
         */
        val appVersionName: String by lazy { appVersion() }

        /**
         * Unknown keys are ignored. Missing nullable fields decode as null, and nulls are left out
         * when encoding. A null or unknown value for a field that has a default falls back to that
         * default.
         */
        private val json = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
            coerceInputValues = true
        }

        private fun decodeMessage(body: String): ReadersMessage {
            return json.decodeFromString(ReadersMessage.serializer(), body)
        }

        private fun reportProgress(
            onProgress: (Double) -> Unit,
            done: Long,
            total: Long,
            base: Long,
        ) {
            // base lets several transfers report one combined fraction. For example, base 500,
            // done 250 and total 1000 give 0.75. The result is capped at 1.0.
            val fraction = (base + done).toDouble() / total.toDouble()
            onProgress(fraction.coerceAtMost(1.0))
        }

        private fun passFile(raw: File, scratchDir: String): File = raw
    }

    /** A member's blocked-users response. */
    @Serializable
    private data class Blocked(val blocked: List<ReadersPerson> = emptyList())

    @Serializable
    private data class Clubs(val clubs: List<ReadersClub> = emptyList())
}
