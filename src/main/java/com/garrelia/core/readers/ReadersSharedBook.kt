package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * Book metadata shared with readers.
 *
 * All fields except title and authors are nullable.
 */
@Serializable
data class ReadersSharedBook(
    val title: String = "",
    val authors: List<String> = emptyList(),
    val series: String? = null,
    val seriesIndex: Double? = null,
    val publisher: String? = null,
    val languages: List<String>? = null,
    val tags: List<String>? = null,
    val identifiers: Map<String, String>? = null,
    val description: String? = null,
    val cover: String? = null,
    val format: String? = null,
) {
    /**
     * Declared empty so extension functions can be attached to ReadersSharedBook.Companion; the
     * serialization plugin also places serializer() here.
     */
    companion object
}
