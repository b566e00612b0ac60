package com.garrelia.desktop

import java.security.MessageDigest

/**
 * Device-binding primitives.
 */
object MachineIdentity {

    /** Hex SHA-256 fingerprint of a machine UUID, trimmed and lowercased. */
    fun fingerprint(rawUUID: String): String =
        sha256Hex("cr-machine|" + rawUUID.trim().lowercase())

    /** Derives the binding state from the stored device key entries and this machine's seal key. */
    fun deviceState(
        plainDeviceKey: String?,
        sealedDeviceKey: String?,
        sealKey: String?,
    ): DeviceBindingState = when {
        // Without this machine's seal key, a sealed device key can't be opened.
        sealKey == null ->
            if (sealedDeviceKey != null) DeviceBindingState.Unavailable
            else DeviceBindingState.Unbound
        // Same only when the sealed key opens with this machine's key (key, entry name, payload,
        // as the session seals it); a null decrypt result means NewComputer.
        sealedDeviceKey != null ->
            if (VaultCipher.decrypt(sealKey, "readers:deviceKey.sealed", sealedDeviceKey) != null)
                DeviceBindingState.Same
            else DeviceBindingState.NewComputer
        // This branch is reached only when nothing sealed is stored.
        plainDeviceKey != null -> DeviceBindingState.Adopted
        else -> DeviceBindingState.Fresh
    }

    /**
     * Each byte formats as two lowercase hex digits, giving 64 characters.
     */
    fun sha256Hex(s: String): String = MessageDigest.getInstance("SHA-256")
        .digest(s.toByteArray())
        .joinToString("") { "%02x".format(it) }
}
