/*
 * Serializable record in which serverID, itemID and title must be present, while the other fields
 * default when absent.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
data class DeviceArrival(
    val serverID: String,
    val itemID: String,
    val title: String,
    val authors: List<String> = emptyList(),
    val from: String = "",
    val at: Long = 0L,
)
