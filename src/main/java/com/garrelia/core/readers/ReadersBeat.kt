package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * Heartbeat configuration; a missing field is left as null.
 */
@Serializable
data class ReadersBeat(
    val every: Int? = null,
    val deviceBooks: Int? = null,
)
