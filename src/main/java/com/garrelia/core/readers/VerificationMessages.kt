package com.garrelia.core.readers

import com.garrelia.core.localization.Localizer

/**
 * The words and the one detail of reading the verification code.
 */
object VerificationMessages {

    /**
     * What the user fills in, with spacing trimmed: six digits, or null.
     *
     * Only whitespace and dashes are removed. A digit anywhere in the input is
     * never dropped.
     */
    fun normalizeCode(input: String): String? {
        // Only spaces and dashes are dropped, so "123 456" and "12-34-56" both become "123456".
        val compact = input.filterNot { it.isWhitespace() || it == '-' }
        // Anything but exactly six digits gives null. "12345" and "12a456" are rejected, and so
        // are digits outside '0'..'9', such as those of other scripts.
        return compact.takeIf { it.length == 6 && it.all { character -> character in '0'..'9' } }
    }

    /**
     * The address is inserted exactly as given, so the caller decides how much of it is shown.
     */
    fun sentToMessage(email: String): String =
        // %1$@ is the email address the code was sent to.
        Localizer.localize("For your safety, a verification code was sent to the email address this code belongs to (%1\$@). If someone gave you this code, ask them for the verification code.", email)

    /**
     * The same wording is used for any count, one minute included.
     */
    fun expiryMessage(minutes: Int): String =
        // %1$@ is the number of minutes.
        Localizer.localize("The verification code works for %1\$@ minutes.", minutes)

    fun boundToAccountMessage(): String =
        Localizer.localize("Redeemed while signed in, this code is bound to your Calibre Reader account for good: it unlocks the app on every device signed in to it and can never be moved again.")

    fun alreadyBoundMessage(): String =
        Localizer.localize("Bound to your account: this code can no longer be moved.")

    /**
     * When a new code was mailed, says where; otherwise the server's message,
     * or a default one if the server gave none.
     */
    fun needsVerificationMessage(pending: RedeemResult.NeedsVerification): String =
        if (pending.sent) {
            // %1$@ is the email address.
            Localizer.localize("A new verification code was sent to %1\$@.", pending.sentTo)
        } else {
            // A blank server message counts as none and falls back to the default wording.
            pending.message?.takeUnless(String::isBlank)
                ?: Localizer.localize("A verification code was sent less than a minute ago: check your mail, or ask again in a minute.")
        }

    /**
     * What the server said. It wrote the user-facing text; the class is for
     * callers that branch.
     */
    fun refusalMessage(refusal: RedeemResult.Refused): String = refusal.errorMessage

    /**
     * The code was redeemed with an account on another device and is bound to
     * that account now.
     */
    fun redeemedOnOtherDeviceMessage(mac: Boolean): String =
        if (mac) {
            Localizer.localize("The code that unlocked this computer was redeemed with a Calibre Reader account on another device, so it is bound to that account now. Sign in to that account here to unlock Calibre Reader again.")
        } else {
            Localizer.localize("The code that unlocked this device was redeemed with a Calibre Reader account on another device, so it is bound to that account now. Sign in to that account here to unlock Calibre Reader again.")
        }
}
