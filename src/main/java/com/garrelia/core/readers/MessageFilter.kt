package com.garrelia.core.readers

import java.time.Instant

/**
 * ``MessageFilter`` describes a filter of readers messages: who sent them, what
 * they hold, and the dates they fall between.
 *
 * - Parameters:
 *  - sender: who must have written the message.
 *  - kinds: the kinds that qualify, from ``MessageKinds``.
 *  - links: only messages that hold a link.
 *  - from: the start of the date range.
 *  - to: the end of the date range.
 */
data class MessageFilter(
    val sender: Int? = null,
    val kinds: Set<String>? = null,
    val links: Boolean = false,
    val from: Instant? = null,
    val to: Instant? = null,
) {
    /** True when nothing filters at all, so every message passes. */
    val isEmpty: Boolean get() = sender == null && kinds == null && !links && from == null && to == null
}
