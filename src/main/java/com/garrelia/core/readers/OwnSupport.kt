package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * The owner's own supporter/unlock state. Every field is optional and falls
 * back to its default when absent from the serialized form.
 */
@Serializable
data class OwnSupport(
    val supporter: Boolean = false,
    val lifetime: Boolean = false,
    val donated: Int = 0,
    val badge: String? = null,
    val monthsGrey: Boolean = false,
    val unlocked: Boolean = false,
    val adFree: Boolean = false,
    val lockedAt: String? = null,
    val openUntil: String? = null,
    val lockReason: String? = null,
    val lockedByAdmin: Boolean? = null,
    val attestation: String? = null,
)
