/*
 * Serializable bundle of codes and counters; every field has a default, so absent keys still
 * decode.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
data class GarreLiaCodes(
    val codes: List<GarreLiaCode> = emptyList(),
    val pending: Int = 0,
    val unlockCents: Int = 0,
    val towardCents: Int = 0,
    val codeCents: Int = 700,
)
