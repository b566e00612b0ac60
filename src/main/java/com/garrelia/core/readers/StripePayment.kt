/*
 * Holds one Stripe charge as a serializable record whose defaulted fields let input without them
 * still decode, and maps its kind string to a SupportType.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * One Stripe charge as stored for a reader.
 */
@Serializable
data class StripePayment(
    val ref: String,
    val kind: String = "donation",
    val usd: Int = 0,
    val amountCents: Int = 0,
    val currency: String = "usd",
    val paidAt: String? = null,
    val card: String? = null,
    val refundableUntil: String? = null,
    val refundable: Boolean = false,
    val reason: String? = null,
    val refundedAt: String? = null,
    val takesBack: List<String> = emptyList(),
    val renews: String? = null,
) {
    /**
     * Scans SupportType entries in order and returns the first whose apiValue equals kind exactly,
     * or null when none matches.
     */
    fun findByKind(): SupportType? = SupportType.entries.firstOrNull { it.apiValue == kind }
}
