package com.garrelia.core.media

import kotlinx.serialization.Serializable

/**
 * A single cast entry: a [name] and an optional [role], which is null when not set.
 */
@Serializable
data class CastMember(
    val name: String,
    val role: String? = null,
)
