package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded data take these defaults, so an absent status reads as "open".
 */
@Serializable
data class StripeSessionStatus(
    val startId: String = "",
    val sessionId: String? = null,
    val kind: String = "",
    val usd: Int = 0,
    val paid: Boolean = false,
    val status: String = "open",
    val account: Boolean? = null,
    val codeMailed: Boolean? = null,
) {
    /**
     * Ignores status; only the paid flag counts.
     */
    val isPaid: Boolean get() = paid
    /** True once the session is paid or has ended as expired, cancelled or refunded. */
    val isFinished: Boolean get() = paid || status in setOf("expired", "cancelled", "refunded")
}
