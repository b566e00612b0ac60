package com.garrelia.core.client

/**
 * One piece of a file fetched by [CalibreTransport.fetchFileRange].
 */
class ByteChunk(
    /** The bytes the server sent. */
    val data: ByteArray,
    /** The whole file's size, when the server named it; null when it did not. */
    val totalSize: Long?,
    /** True for a `206` part of the file, false when the server sent the whole file. */
    val isPartial: Boolean,
)
