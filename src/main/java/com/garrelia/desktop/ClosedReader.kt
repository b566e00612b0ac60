package com.garrelia.desktop

import kotlinx.serialization.Serializable

/** Metadata snapshot of a closed reader. [partner] and [partnerTitle]
 *  are optional and default to null. */
@Serializable
data class ClosedReader(
    val listID: String,
    val title: String,
    val format: String,
    val closedAt: Long,
    val partner: String? = null,
    val partnerTitle: String? = null,
)
