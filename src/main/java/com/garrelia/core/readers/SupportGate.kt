package com.garrelia.core.readers

import java.time.Instant

/**
 * Decides where support comes from and whether this device may sync.
 */
object SupportGate {
    /**
     * Where support was found: the account first, then a usable device
     * unlock; without either, whether the account is known to lack it.
     */
    fun resolveSource(accountKnown: Boolean?, deviceUnlock: DeviceUnlock?): SupportSource = when {
        // Order matters: a known account wins over a usable device unlock, and a device unlock
        // wins over a known lack of support.
        accountKnown == true -> SupportSource.Account
        deviceUnlock?.isUsable == true -> SupportSource.Device
        accountKnown == false -> SupportSource.None
        else -> SupportSource.Unknown
    }

    /**
     * Whether the account is supported: from its own support when that is
     * known, else from the sync state.
     */
    fun resolveSupported(support: OwnSupport?, accountSyncing: Boolean?): Boolean? = when {
        // With no support known, the sync state decides, and a null sync state leaves the answer
        // unknown.
        support == null -> accountSyncing
        support.lifetime || support.unlocked -> true
        // A lock on a support without lifetime or unlock means no support.
        support.lockedAt != null -> false
        else -> accountSyncing == true
    }

    /**
     * Whether this device may sync: null while support is not known, false
     * without it, else the verifier's answer for the support's attestation.
     */
    fun canSync(
        bookId: Int?,
        support: OwnSupport?,
        syncState: SyncState?,
        now: Instant = Instant.now(),
        keys: Map<String, String> = DeviceUnlockVerifier.KEYS,
        offlineAllowed: Boolean = DeviceUnlockVerifier.offlineAllowed
    ): Boolean? {
        // Unknown support gives null before any attestation is checked.
        val local = resolveSupported(support, syncState?.unlocked)
            ?: return null
        if (!local) return false
        // The support's attestation is preferred over the sync state's.
        val attestation = support?.attestation ?: syncState?.attestation
        return DeviceUnlockVerifier.isLicensedAccount(
            bookId, true, attestation, now, keys, offlineAllowed
        )
    }
}
