package com.garrelia.core.storage

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * An OAuth credential as the app keeps it: the access token to send, the refresh
 * token that renews it when it runs out, when it runs out, and the client that
 * issued it (refreshing needs that client's id).
 */
@Serializable
data class CloudTokens(
    val accessToken: String,
    val refreshToken: String? = null,
    /** The token's expiry, in Apple seconds (see [expiresAtMillis]). */
    private val expiresAt: Double? = null,
    /** The OAuth client the tokens belong to; needed to refresh them. */
    val clientID: String? = null,
) {
    /** The expiry as epoch milliseconds, or null when the token has no known expiry. */
    val expiresAtMillis: Long?
        get() = expiresAt?.let { (it + APPLE_EPOCH_OFFSET_SECONDS) * 1000.0 }.let { it?.toLong() }

    /** Whether the access token is expired or will be within a minute at [now]. */
    fun isExpiring(now: Long = System.currentTimeMillis()): Boolean {
        // With no known expiry the token is never treated as expiring.
        val expiry = expiresAtMillis ?: return false
        // Counts a minute early: expiry 1_000_000 at now 950_000 leaves 50_000, under 60_000, so
        // true. A past expiry gives a negative difference, also true.
        return expiry - now < 60_000
    }

    fun toJson(): String = json.encodeToString(this)

    companion object {
        // Apple's reference date (2001-01-01) as Unix seconds: the stored unit for expiry.
        private const val APPLE_EPOCH_OFFSET_SECONDS = 978307200.0

        /** Converts epoch milliseconds to the stored Apple-seconds form. */
        fun toExpiresAt(epochMillis: Long): Double = epochMillis / 1000.0 - APPLE_EPOCH_OFFSET_SECONDS

        fun fromJson(string: String?): CloudTokens? {
            if (string == null) return null
            // Malformed or mismatched JSON yields null instead of throwing.
            return runCatching { json.decodeFromString<CloudTokens>(string) }.getOrNull()
        }

        // Unknown keys are skipped when decoding; null fields are left out when encoding and come
        // back as their defaults.
        private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    }
}
