/*
 * Holds one reader record as a data class that kotlinx.serialization can encode and decode.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * When decoding, only id must be present; any missing field takes its default value.
 */
@Serializable
data class ReadersReader(
    val id: Int,
    val name: String = "",
    val icon: String? = null,
    val key: String = "",
    val at: String? = null,
    val city: String? = null,
    val friend: Boolean = false,
)
