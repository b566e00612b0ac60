package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/** Devices list together with the room state and an allowed flag. */
@Serializable
data class DeviceBookDevices(
    val devices: List<DeviceBookDevice> = emptyList(),
    val room: DeviceBookRoom = DeviceBookRoom(),
    val allowed: Boolean = false,
)
