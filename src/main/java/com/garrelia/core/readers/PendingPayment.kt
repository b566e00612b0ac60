package com.garrelia.core.readers

import kotlinx.serialization.Serializable
import java.time.Duration

/**
 * A payment that was begun but not yet completed.
 */
@Serializable
data class PendingPayment(
    val startId: String,
    val askAfter: String,
    val kind: String,
    val usd: Int = 0,
    val email: String? = null,
    val begunAt: String,
    val paidInSheet: Boolean = false,
) {
    /**
     * One hold length of two days, shared by every instance and private to this class.
     */
    companion object {
        private val HOLD_DURATION: Duration = Duration.ofDays(2)
    }
}
