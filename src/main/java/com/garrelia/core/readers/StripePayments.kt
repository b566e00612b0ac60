/*
 * Serializable holder for a payment list and two optional string fields.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any field is absent from the input.
 */
@Serializable
data class StripePayments(
    val payments: List<StripePayment> = emptyList(),
    val selfRefundUsedAt: String? = null,
    val selfRefundAgainAt: String? = null,
)
