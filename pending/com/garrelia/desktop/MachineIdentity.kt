package com.garrelia.desktop

import java.security.MessageDigest

/**
 * Device-binding primitives.
 */
object MachineIdentity {

    /** Hex SHA-256 fingerprint of a machine UUID, trimmed and lowercased. */
    fun fingerprint(rawUUID: String): String =
        sha256Hex("cr-machine|" + rawUUID.trim().lowercase())

    /** Derives the binding state from the stored values. */
    fun deviceState(
        boundFingerprint: String?,
        localFingerprint: String?,
        wrappedDeviceKey: String?,
    ): DeviceBindingState = when {
        // A missing wrapped key takes precedence over both fingerprints.
        wrappedDeviceKey == null ->
            if (localFingerprint != null) DeviceBindingState.Unavailable
            else DeviceBindingState.Unbound
        // Same only when the key unwraps with the local fingerprint; a null decrypt result means
        // NewComputer.
        localFingerprint != null ->
            if (VaultCipher.decrypt(wrappedDeviceKey, "readers:deviceKey.sealed", localFingerprint) != null)
                DeviceBindingState.Same
            else DeviceBindingState.NewComputer
        // This branch is reached only when there is no local fingerprint.
        boundFingerprint != null -> DeviceBindingState.Adopted
        else -> DeviceBindingState.Fresh
    }

    /**
     * Each byte formats as two lowercase hex digits, giving 64 characters.
     */
    fun sha256Hex(s: String): String = MessageDigest.getInstance("SHA-256")
        .digest(s.toByteArray())
        .joinToString("") { "%02x".format(it) }
}
