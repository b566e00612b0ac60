/*
 * Serializable record of a list ID, a Long, a try count and a flag.
 */
package com.garrelia.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ReaderLeftOpen(
    val listID: String,
    val at: Long,
    final val tries: Int = 0,
    final val beside: Boolean = false,
)
