package com.garrelia.desktop

import kotlinx.serialization.Serializable

/**
 * The empty default lets decoding succeed when bookIDs is absent.
 */
@Serializable
data class LocalShelf(
    val id: String,
    val name: String,
    val bookIDs: List<String> = emptyList(),
    /** Whether the shelf shows its books in its own order (My Order) rather than the library's sort. */
    val myOrder: Boolean = false,
)
