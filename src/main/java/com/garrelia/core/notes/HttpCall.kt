package com.garrelia.core.notes

/**
 * A single HTTP request.
 *
 * [body], when non-null, is sent verbatim as the request body; this
 * type sets no `Content-Type` header of its own.
 */
data class HttpCall(
    val url: String,
    val method: String = "GET",
    val headers: Map<String, String> = emptyMap(),
    val body: ByteArray? = null,
)
