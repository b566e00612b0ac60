/*
 * Holds a completed response's status, raw body, headers and final URL; bodyText decodes the body
 * as UTF-8 on every read.
 */
package com.garrelia.core.client

import okhttp3.Headers

internal class HttpResponse(
    val statusCode: Int,
    val body: ByteArray,
    private val headers: Headers,
    val finalUrl: String
) {
    val bodyText: String
        get() = String(body, Charsets.UTF_8)

    fun getHeader(name: String): String? {
        return headers[name]
    }
}
