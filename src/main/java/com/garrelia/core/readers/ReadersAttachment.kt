/*
 * Holds attachment data in one serializable record where every field is optional and defaults to
 * null, so a decoded payload can carry any subset of them.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
data class ReadersAttachment(
    val name: String? = null,
    val size: Long? = null,
    val mime: String? = null,
    val duration: Double? = null,
    val width: Int? = null,
    val height: Int? = null,
    val book: ReadersSharedBook? = null,
    val files: List<Entry>? = null,
    val loan: Int? = null,
    val event: String? = null,
    val title: String? = null,
    val link: String? = null,
    val poll: Int? = null,
    val options: List<String>? = null,
    val multiple: Boolean? = null,
    val closesAt: String? = null,
) {
    /**
     * Unlike the outer fields, name and size have no defaults, so decoding an entry that lacks
     * either one fails.
     */
    @Serializable
    data class Entry(val name: String, val size: Long)
}
