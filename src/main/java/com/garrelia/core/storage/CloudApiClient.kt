/*
 * Sends OAuth-authenticated requests to one cloud storage provider and turns HTTP and I/O failures
 * into StorageError values. fetchRaw, downloadFile and fetchJson all send through sendWithRetry,
 * which refreshes tokens when needed, adds headers with addAuthHeaders and executes with
 * sendRequest; fetchJson builds on fetchRaw. The tokens field is shared state that only
 * refreshTokens replaces, under refreshMutex, and each replacement is passed to onTokensRefreshed.
 * Error text in JSON bodies is pulled out by the companion's extractErrorMessage.
 */
package com.garrelia.core.storage

import com.garrelia.core.model.JsonFields
import java.io.IOException
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class CloudApiClient(
    val provider: CloudProvider,
    val appKey: CloudAppKey,
    initialTokens: CloudTokens,
    private val httpClient: OkHttpClient,
    private val onTokensRefreshed: (CloudTokens) -> Unit = {},
) {
    // Volatile so that coroutines on IO threads see tokens written by a refresh on another thread.
    @Volatile
    private var tokens: CloudTokens = initialTokens

    // One refresh-token exchange at a time. Compares access tokens rather than
    // expiry, so a second concurrent caller does not run a second refresh
    // exchange after the first one has already replaced the tokens.
    private val refreshMutex = Mutex()

    // Returns the status code and body without checking the status; a missing body becomes an
    // empty array, and a read failure becomes UnreachableError.
    suspend fun fetchRaw(request: Request): Pair<Int, ByteArray> =
        withContext(Dispatchers.IO) {
            sendWithRetry(request).use { response ->
                try {
                    val bytes = response.body?.bytes() ?: ByteArray(0)
                    response.code to bytes
                } catch (e: IOException) {
                    throw StorageError.UnreachableError(e.message ?: e::class.simpleName ?: "")
                }
            }
        }

    suspend fun downloadFile(
        request: Request,
        file: File,
        onProgress: ((Double) -> Unit)?,
    ) {
        withContext(Dispatchers.IO) {
            sendWithRetry(request).use { response ->
                if (response.code !in 200..299) {
                    when (response.code) {
                        401 -> throw StorageError.BadCredentialsError()
                        404,
                        409,
                        -> throw StorageError.NotOnStorageError(request.url.encodedPath)
                        else -> throw StorageError.RefusedError("HTTP ${response.code}")
                    }
                }
                val body = response.body
                    ?: throw StorageError.RefusedError("HTTP ${response.code}")
                // contentLength is -1 when the size is unknown, and then only the final 1.0
                // progress is reported.
                val total = body.contentLength()
                try {
                    body.byteStream().use { inputStream ->
                        file.outputStream().use { outputStream ->
                            val buffer = ByteArray(64 * 1024)
                            var transferred = 0L
                            while (true) {
                                val read = inputStream.read(buffer)
                                if (read < 0) break
                                outputStream.write(buffer, 0, read)
                                transferred += read
                                // Example: with total 204800 and one full 65536-byte chunk read,
                                // progress is 0.32.
                                if (total > 0) onProgress?.invoke(transferred.toDouble() / total)
                            }
                        }
                    }
                } catch (e: IOException) {
                    // Removes the partly written file so a failed transfer does not leave a
                    // truncated copy behind.
                    file.delete()
                    throw StorageError.UnreachableError(e.message ?: e::class.simpleName ?: "")
                }
                // Always reported on success, even when the size was unknown or zero.
                onProgress?.invoke(1.0)
            }
        }
    }

    suspend fun fetchJson(
        request: Request,
        path: String = "",
    ): JsonObject {
        val (code, body) = fetchRaw(request)
        // The body is parsed before the status is checked, so the parsed error body can supply the
        // message below.
        val json = JsonObjectParser.parseObject(body)
        if (code in 200..299) return json
        when (code) {
            404 -> throw StorageError.NotOnStorageError(path)
            409 -> {
                // Dropbox reports a missing path as HTTP 409 with a "not_found"
                // error; map that to NotOnStorage.
                val text = body.toString(Charsets.UTF_8)
                // For other providers, or a 409 without "not_found", control falls through to
                // RefusedError.
                if (provider == CloudProvider.dropbox && text.contains("not_found")) {
                    throw StorageError.NotOnStorageError(path)
                }
            }
            else -> Unit
        }
        // Example: a 500 whose body has no recognised error field gives the message "HTTP 500".
        val message = extractErrorMessage(json) ?: "HTTP $code"
        throw StorageError.RefusedError(message)
    }

    private fun addAuthHeaders(request: Request): Request {
        val url = request.url
        // Checked on every send, including the retry after a refresh.
        if (url.scheme != "https" || url.host !in provider.hosts) {
            // Never send OAuth Authorization/Cache-Control headers over http://
            // or to a host that is not one of the provider's hosts.
            throw StorageError.InsecureConnectionError()
        }
        return request.newBuilder()
            .header("Authorization", "Bearer ${tokens.accessToken}")
            .header("Cache-Control", "no-cache")
            .build()
    }

    private suspend fun sendWithRetry(request: Request): Response {
        // Refreshes ahead of time when the token is about to expire; without a refresh token the
        // request goes out with the current one.
        if (tokens.isExpiring() && tokens.refreshToken != null) {
            refreshTokens(tokens)
        }
        // Captures the tokens actually used, so after a 401 refreshTokens can tell whether someone
        // else has already replaced them.
        val tokensAtSend = tokens
        val firstResponse = sendRequest(addAuthHeaders(request))
        if (firstResponse.code != 401 ||
            tokensAtSend.refreshToken == null
        ) {
            // A 401 with no refresh token cannot be recovered, so it becomes BadCredentialsError.
            if (firstResponse.code == 401) {
                // Closes the response before throwing so its connection is released.
                firstResponse.close()
                throw StorageError.BadCredentialsError()
            }
            return firstResponse
        }
        // Only one retry is made; a second 401 is final.
        firstResponse.close()
        refreshTokens(tokensAtSend)
        val retried = sendRequest(addAuthHeaders(request))
        if (retried.code == 401) {
            retried.close()
            throw StorageError.BadCredentialsError()
        }
        return retried
    }

    private suspend fun refreshTokens(staleAccessTokenHolder: CloudTokens) {
        refreshMutex.withLock {
            // If another coroutine already refreshed while we waited for the
            // lock, the access token no longer matches and we reuse the new
            // one instead of refreshing again.
            if (tokens.accessToken == staleAccessTokenHolder.accessToken) {
                // The exchange runs inside the lock, so concurrent callers wait for it and then
                // reuse the new tokens.
                tokens = OAuthClient.refreshTokens(
                    tokens, provider, appKey, httpClient,
                )
                onTokensRefreshed(tokens)
            }
        }
    }

    private fun sendRequest(request: Request): Response =
        try {
            httpClient.newCall(request).execute()
        } catch (e: IOException) {
            // Falls back to the exception's class name when it carries no message.
            throw StorageError.UnreachableError(e.message ?: e::class.simpleName ?: "")
        }

    companion object ErrorParser {
        /**
         * Best-effort human-readable error extraction across the providers'
         * error body shapes.
         */
        fun extractErrorMessage(obj: JsonObject): String? {
            // Checked in order: error_summary, a nested error object's message then code,
            // top-level message, then a top-level error string. If error is an object with neither
            // message nor code, null is returned without looking at the top-level fields.
            JsonFields.stringField(obj, "error_summary")?.let { return it }
            (obj["error"] as? JsonObject)?.let { inner ->
                return JsonFields.stringField(inner, "message")
                    ?: JsonFields.stringField(inner, "code")
            }
            JsonFields.stringField(obj, "message")?.let { return it }
            return JsonFields.stringField(obj, "error")
        }
    }
}
