package com.garrelia.core.readers

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Structured sync memory and metadata.
 */
@Serializable
data class PlaceSyncMemory(
    val device: String = UUID.randomUUID().toString(),
    val cursor: Int = 0,
    val pushedAt: Long = 0,
    val wordsPushedAt: Long = 0,
    val lastRun: Long? = null,
    val atStart: Boolean = true,
    val off: Set<String> = emptySet(),

    // Account and supporter metadata
    val account: Int? = null,
    private val supporter: Int? = null,
    private val supporterAttestation: String? = null,
    private val supporterHeardAt: Long? = null
) {
    /**
     * Checks whether the given account is unlocked, either from the current
     * sync state or from the stored supporter attestation.
     */
    fun shouldSync(
        id: Int?,
        state: SyncState?,
        now: Instant = Instant.now(),
        keys: Map<String, String> = DeviceUnlockVerifier.KEYS,
        allowSupporter: Boolean = IntegrityChecker.isVerified
    ): Boolean {
        // 1. Primary: check the current sync state
        if (state != null) {
            // When a state is given, its answer is final; the stored supporter attestation is
            // never consulted, even if this returns false.
            return DeviceUnlockVerifier.isLicensedAccount(id, state.unlocked, state.attestation, now, keys)
        }
        // 2. Secondary: fall back to the stored supporter attestation for the same account
        if (allowSupporter && id != null && supporter == id) {
            // Reached only without a state, when allowSupporter holds (by default, when
            // IntegrityChecker.isVerified is true) and the stored supporter equals a non-null id.
            return DeviceUnlockVerifier.isAccountUnlocked(id, supporterAttestation, supporterHeardAt, now, keys)
        }
        // A null id always ends here without a state.
        return false
    }
}
