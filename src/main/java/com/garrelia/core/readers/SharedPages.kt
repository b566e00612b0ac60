/*
 * Serializable list of page strings with an integer sequence; omitted fields decode as empty and
 * zero.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
data class SharedPages(
    val pages: List<String> = emptyList(),
    val pagesSeq: Int = 0,
)
