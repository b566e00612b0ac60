package com.garrelia.core.readers

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * One copy delivered to this reader, plus the house's current word about it.
 */
@Serializable
data class DeviceUnlock(
    /** What the server issued. */
    val token: String,
    val code: String,
    val redeemedAt: String? = null,
    val claimed: Boolean = false,
    val revoked: Boolean = false,
    val moved: Boolean = false,
    val boundElsewhere: Boolean = false,
    val attestation: String? = null,
    val heardAt: String? = null,
    /** We've already said in the voice that this copy is paused. */
    val pauseTold: Boolean = false,
    /** Not persisted. */
    @Transient val paused: Boolean = false,
    @Transient val changedCopy: Boolean = false,
) {
    /** True while the house has not said no. Built from the booleans rather
     *  than held, so a stored card can't disagree with its own booleans. */
    val isLive: Boolean get() = !claimed && !revoked && !moved

    /** Live, and neither paused nor swapped for another copy. */
    val isUsable: Boolean get() = isLive && !paused && !changedCopy
}
