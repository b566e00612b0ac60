/*
 * Serializable holder for a ReadersBook list and needCovers strings.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * Defaults let either field be absent when decoding, giving empty lists.
 */
@Serializable
internal data class SharedList(
    val books: List<ReadersBook> = emptyList(),
    val needCovers: List<String> = emptyList(),
)
