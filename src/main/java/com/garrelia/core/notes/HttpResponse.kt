package com.garrelia.core.notes

/** What [HttpClient.send] returns. */
class HttpResponse(
    val status: Int,
    val body: ByteArray,
    /** The response URL, if known. */
    val url: String?,
)
