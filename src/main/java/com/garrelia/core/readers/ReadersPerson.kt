/*
 * Holds one person's record, serialized with kotlinx.serialization.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * Every property except id has a default, so only id must be present when decoding.
 */
@Serializable
data class ReadersPerson(
    val id: Int,
    val name: String = "",
    val email: String? = null,
    val icon: String? = null,
    val support: ReadersSupport? = null,
    val presence: ReadersPresence? = null,
    val starred: Boolean? = null,
    val muted: Boolean? = null
)
