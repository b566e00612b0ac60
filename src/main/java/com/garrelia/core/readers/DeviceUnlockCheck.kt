/*
 * Holds a serializable device unlock check result; every field has a default, so data missing a
 * key still decodes.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
data class DeviceUnlockCheck(
    val valid: Boolean = false,
    val revoked: Boolean = false,
    val claimed: Boolean = false,
    private val code: String? = null,
    private val status: String? = null,
    val attestation: String? = null,
    val token: String? = null,
) {
    /**
     * True only when status is exactly "moved"; a null or any other status gives false.
     */
    val isMoved: Boolean get() = status == "moved"
}
