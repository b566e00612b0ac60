package com.garrelia.core.readers

import com.garrelia.core.localization.Localizer
import java.security.MessageDigest

/**
 * Holds the result of the integrity check and compares SHA-256 digests of known bytes against a
 * given hash.
 */
object IntegrityChecker {
    /**
     * Volatile so a value set on one thread is seen by reads on any other.
     */
    @Volatile
    private var verified: Boolean = false
    val isVerified: Boolean get() = verified
    fun setVerified(value: Boolean) {
        verified = value
    }

    /**
     * SHA-256 of the certificates whose signature marks a genuine copy. None is held in this
     * source tree, so no copy built from it verifies.
     */
    private val signerHashes: List<String> = emptyList()

    /**
     * Checks this copy once at start: it counts as verified only when its code was loaded from a
     * jar signed with a certificate in [signerHashes]. A copy run from loose classes, unsigned,
     * signed with another certificate, or one whose certificates cannot be read stays unverified.
     */
    fun verify() {
        val certificates = runCatching {
            IntegrityChecker::class.java.protectionDomain?.codeSource?.certificates
        }.getOrNull().orEmpty().map { it.encoded }
        setVerified(certificates.isNotEmpty() && signerHashes.any { matchesAnyHash(certificates, it) })
    }

    /** Lowercase hex SHA-256 of [bytes]. */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Normalizes a hex hash for comparison against a computed SHA-256 hex: letters and digits only,
     * lowercased, so a prefix-free copy with spaces or uppercase still matches the same digest.
     */
    fun normalize(s: String): String = s.filter { it.isLetterOrDigit() }.lowercase()

    /**
     * Whether [hash] matches the SHA-256 of any of [builtIn]. The normalized hash must be a full
     * SHA-256 digest (64 chars).
     */
    fun matchesAnyHash(builtIn: Collection<ByteArray>, hash: String): Boolean {
        val normalized = normalize(hash)
        // Any input that isn't 64 characters after normalizing is rejected here, before any
        // hashing.
        if (normalized.length != 64) return false
        // Each entry is hashed again on every call.
        return builtIn.any { sha256Hex(it) == normalized }
    }

    fun tamperWarning(): String =
        Localizer.localize("This copy of Calibre Reader was changed: install it from garrelia.com.")
}
