package com.garrelia.desktop

import kotlinx.serialization.Serializable

/**
 * The empty default lets decoding succeed when bookIDs is absent.
 */
@Serializable
data class LocalShelf(
    val id: String,
    val name: String,
    val bookIDs: List<String> = emptyList()
)
