package com.garrelia.core.readers

/**
 * Remaining seconds round up: 1,500 ms after sending, 58,500 ms remain and show as 59. From 60,000
 * ms on, the value is 0.
 */
private const val VERIFICATION_COOL_DOWN_MILLIS = 60_000L

/**
 * A pending email-verification step. The 60-second cool-down after Send is derived from
 * [sentAtMillis] rather than a stored countdown.
 */
internal data class VerificationStep(
    val code: String,
    val sentTo: String,
    val expiresInMinutes: Int,
    val bindsToAccount: Boolean,
    val sentAtMillis: Long,
) {
    /** Whole seconds left on the cool-down between Send presses, as of [nowMillis]. */
    fun remainingSeconds(nowMillis: Long): Int =
        (((VERIFICATION_COOL_DOWN_MILLIS - (nowMillis - sentAtMillis)) + 999) / 1000)
            .coerceAtLeast(0).toInt()

    /**
     * Applies the latest response. A response that sent a new code also restarts the cool-down;
     * otherwise the previous send time is kept.
     */
    fun updateFrom(response: RedeemResult.NeedsVerification, nowMillis: Long) = copy(
        sentTo = response.sentTo.ifBlank { sentTo },
        expiresInMinutes = response.expiresInMinutes,
        bindsToAccount = response.bindsToAccount,
        sentAtMillis = if (response.sent) nowMillis else sentAtMillis,
    )

    /**
     * This always restarts the cool-down at nowMillis, even when the response's sent flag is
     * false. updateFrom keeps the old time in that case.
     */
    companion object {
        /** Starts the step from a response, with the cool-down running from [nowMillis]. */
        fun fromResponse(response: RedeemResult.NeedsVerification, nowMillis: Long) =
            VerificationStep(
                code = response.code,
                sentTo = response.sentTo,
                expiresInMinutes = response.expiresInMinutes,
                bindsToAccount = response.bindsToAccount,
                sentAtMillis = nowMillis,
            )
    }
}
