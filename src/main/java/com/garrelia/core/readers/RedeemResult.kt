package com.garrelia.core.readers

/**
 * What a redemption came back with, told apart so a screen can say something
 * honest instead of one message for every failure.
 */
sealed interface RedeemResult {
    /** The code unlocked this device. [redeemed] is the server's reading. */
    data class Unlocked(val redeemed: CodeRedeemed) : RedeemResult {
        /** Bound to an account. */
        val isBound: Boolean get() = redeemed.account

        /** Whether the redeemed code unlocks the app. */
        val isUsable: Boolean get() = redeemed.bound || redeemed.account

        val code: String get() = redeemed.code
    }

    /**
     * The server is waiting for a verification code mailed to [sentTo] before
     * it redeems [code]. When [sent] is false no new code was mailed and
     * [message] may say why.
     */
    data class NeedsVerification(
        val code: String,
        val sentTo: String,
        val expiresInMinutes: Int,
        val bindsToAccount: Boolean,
        val sent: Boolean,
        val message: String?,
    ) : RedeemResult

    /**
     * A refusal keeps the whole error, so callers that branch can read its code as well as its
     * text.
     */
    data class Refused(val error: ApiException) : RedeemResult {
        /**
         * May be null, so a caller branching on it must handle a missing code.
         */
        val errorCode: String? get() = error.code
        /**
         * This text is shown as it stands: refusalMessage returns it unchanged.
         */
        val errorMessage: String get() = error.message
    }
}
