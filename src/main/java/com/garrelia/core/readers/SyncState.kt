package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * Sync status in its wire shape: the unlock state, usage counts, the registered
 * devices, and the terms the limit was derived from.
 */
@Serializable
data class SyncState(
    /** Whether sync is unlocked. */
    val unlocked: Boolean = false,
    /** The number of slots in use. */
    val used: Int = 0,
    /** The number of slots allowed. */
    val limit: Int = 0,
    /** The storage limit in megabytes. */
    val limitMB: Int = 0,
    /** The number of books. */
    val books: Int = 0,
    /** The registered devices. */
    val devices: List<Device> = emptyList(),
    /** The terms the limit was derived from, if reported. */
    val limitFrom: Limit? = null,
    /** The attestation for this state, if one was sent. */
    val attestation: String? = null,
) {
    /** One registered device. */
    @Serializable
    data class Device(
        /** The device's identifier; the only required field. */
        val device: String,
        /** The name the device reports for itself, if any. */
        val name: String = "",
        /** When the device was last seen, as sent. */
        val seen: String = "",
    )

    /** The terms the limit was derived from. */
    @Serializable
    data class Limit(
        /** The base allowance. */
        val base: Int = 0,
        /** The crowns term. */
        val crowns: Int = 0,
        /** The shelves term. */
        val shelves: Int = 0,
        /** The administrator's override, where one is set. */
        val admin: Int? = null,
    )
}
