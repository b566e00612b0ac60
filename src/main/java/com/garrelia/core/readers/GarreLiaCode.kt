package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/** One activation code. */
@Serializable
data class GarreLiaCode(
    val code: String,
    val madeFor: String = "donation",
    val createdAt: String? = null,
    val mine: Boolean = false,
    val used: Boolean = false,
    val usedAt: String? = null,
    val revoked: Boolean = false,
) {
    /** Still redeemable: a donation code that is neither used nor revoked. */
    val isActiveDonation: Boolean get() = madeFor == "donation" && !used && !revoked
}
