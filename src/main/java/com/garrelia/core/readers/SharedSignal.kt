package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * One signal row: a kind token plus an optional payload, both kept as raw strings.
 */
@Serializable
data class SharedSignal(
    val id: Int,
    val from: Int,
    val channel: String = "",
    val kind: String,
    val data: String = "",
)
