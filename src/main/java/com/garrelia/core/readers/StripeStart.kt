package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * Stripe payment or subscription start record.
 */
@Serializable
data class StripeStart(
    val startId: String,
    val mode: String,
    val kind: String,
    val usd: Int = 0,
    val amountCents: Int = 0,
    val currency: String = "usd",
    val publishableKey: String? = null,
    val clientSecret: String? = null,
    val customer: String? = null,
    val ephemeralKey: String? = null,
    val subscription: String? = null,
    val url: String? = null,
    val sessionId: String? = null,
    val merchantCountry: String? = null,
    val livemode: Boolean? = null
) {
    /** The recorded `sessionId`, else the startId. */
    val resolveSessionId: String get() = sessionId ?: startId
}
