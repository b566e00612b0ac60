package com.garrelia.core.store

import kotlinx.serialization.Serializable

/**
 * A named library that exists only on this device.
 */
@Serializable
data class DeviceLibrary(val id: String, val name: String) {
    /**
     * Format that DeviceLibraryStore.findLocal parses back to this id.
     */
    val localKey: String get() = "local:$id"
    val deviceKey: String get() = "device:$id"
}
