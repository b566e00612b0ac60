/*
 * Serializable state of a shared book link, where only doc, bookId and format must be supplied.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * When decoding, any field with a default may be missing from the input.
 */
@Serializable
data class SharedLink(
    val doc: Int,
    val bookId: String,
    val format: String,
    val kind: String = "pdf",
    val seq: Int = 0,
    val known: Map<String, String> = emptyMap(),
    val outbox: List<SharedMark> = emptyList(),
    val role: String = "edit",
    val ended: Boolean = false,
    val pages: List<String> = emptyList(),
    val pagesSeq: Int = 0,
    val uploaded: Set<String> = emptySet(),
) {
    /**
     * Empty companion, so extensions can be called as SharedLink.name.
     */
    companion object
}
