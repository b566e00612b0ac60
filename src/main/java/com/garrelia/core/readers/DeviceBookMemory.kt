/*
 * Serializable record holding a flag that defaults to true, plus two lists that default to empty.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that lacks any of these keys.
 */
@Serializable
data class DeviceBookMemory(
    val takesAtOnce: Boolean = true,
    val arrivals: List<DeviceArrival> = emptyList(),
    val told: List<String> = emptyList(),
)
