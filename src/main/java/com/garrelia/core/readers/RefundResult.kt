package com.garrelia.core.readers

/** How the service answered a refund request. */
sealed interface RefundResult {
    /**
     * The refund went through: when (or ``null``), and the account after it.
     */
    data class Refunded(
        private val refundedAt: String?,
        val user: ReadersUser?,
    ) : RefundResult

    /** The refund was not issued. */
    data class Refused(val error: ApiException) : RefundResult {
        /** The wording the service gave for the refusal, if any. */
        fun errorMessage(): String? = error.message
    }
}
