/*
 * Builds an OkHttp request from an HttpCall, runs it blocking on the IO dispatcher, and copies
 * status, body bytes and final URL into an HttpResponse.
 */
package com.garrelia.core.notes

import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** OkHttp-backed transport, run on the IO dispatcher. Status codes ≥ 400 are returned, not thrown. */
class HttpTransport(private val client: OkHttpClient = OkHttpClient()) : HttpClient {

    override suspend fun send(call: HttpCall): HttpResponse = withContext(Dispatchers.IO) {
        // The Content-Type header also sets the body's media type.
        val request = Request.Builder()
            .url(call.url)
            .apply { call.headers.forEach { (k, v) -> header(k, v) } }
            .method(
                call.method,
                call.body?.toRequestBody(call.headers["Content-Type"]?.toMediaType()),
            )
            .build()
        // use closes the response once the body is read; resp.request.url reflects any redirects,
        // and a missing body becomes empty bytes.
        client.newCall(request).execute().use { resp ->
            HttpResponse(resp.code, resp.body?.bytes() ?: ByteArray(0), resp.request.url.toString())
        }
    }
}
