/*
 * Serializable holder pairing incoming and outgoing DeviceBook lists with a DeviceBookRoom.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any field is absent.
 */
@Serializable
data class DeviceBooksList(
    val incoming: List<DeviceBook> = emptyList(),
    val outgoing: List<DeviceBook> = emptyList(),
    val room: DeviceBookRoom = DeviceBookRoom(),
)
