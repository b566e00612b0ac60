/*
 * Holds one serializable book review; every property has a default, so fields absent from input
 * decode to empty or null values.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
data class ReadersBookReview(
    val work: String = "",
    val title: String = "",
    val authors: List<String> = emptyList(),
    val rating: Int? = null,
    val text: String = "",
    val at: String? = null,
    val friend: ReadersPerson? = null,
)
