/*
 * Holds three integer counters that can be serialized, each starting at zero.
 */
package com.garrelia.core.support

import kotlinx.serialization.Serializable

/**
 * SupportKeeping saves these counters in its JSON file, and decoding fills any missing counter
 * with zero.
 */
@Serializable
data class AdCounters(
    val ad: Int = 0,
    val tip: Int = 0,
    val rate: Int = 0,
)
