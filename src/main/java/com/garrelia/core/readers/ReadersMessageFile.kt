package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/** A file attached to a Readers message. */
@Serializable
data class ReadersMessageFile(
    val part: Int = 0,
    val name: String = "",
    val size: Long = 0,
    val onServer: Boolean = true,
)
