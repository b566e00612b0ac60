package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * One monthly tip on file, as `v1/stripe/monthly` lists it: the subscription it runs under
 * (what stopping it names), its amount in whole dollars and when it renews.
 */
@Serializable
data class MonthlyPlan(
    val subscription: String,
    val usd: Int = 0,
    val renews: String? = null,
)
