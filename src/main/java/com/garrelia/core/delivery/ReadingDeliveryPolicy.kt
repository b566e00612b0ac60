package com.garrelia.core.delivery

import com.garrelia.core.model.BookFormat
import kotlin.math.max

/**
 * Decides whether a book is streamed: read from the server a page at a time
 * instead of downloaded (see [isStreamable]).
 */
data class ReadingDeliveryPolicy(val streamedFromBytes: Long = 30 * 1024 * 1024) {

    /** From a size in MB; a negative size counts as 0. */
    constructor(streamedFromMB: Int) : this(max(0, streamedFromMB).toLong() * 1024 * 1024)

    /** A book is streamed when it is a PDF of a known size that is at least
     *  [streamedFromBytes]. */
    fun isStreamable(format: BookFormat?, size: Long?): Boolean {
        if (format != BookFormat.pdf) return false
        if (size == null) return false
        // The threshold itself counts, so a PDF of exactly the threshold is streamed. A PDF of
        // unknown size is never streamed, even at 0.
        return size >= streamedFromBytes
    }

    companion object
}
