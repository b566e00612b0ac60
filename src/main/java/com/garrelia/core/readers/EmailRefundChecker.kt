package com.garrelia.core.readers

import com.garrelia.core.localization.Localizer

// Asks for refund links to be mailed for payments made with [email], once it has the shape
// of an address.
suspend fun checkRefundEmail(support: StripeSupport, email: String): RefundLinksAsked {
    // The trimmed form is both checked and sent.
    val trimmed = email.trim()
    // Only the common address shape is accepted.
    if (!trimmed.matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$"))) {
        return RefundLinksAsked(false, Localizer.localize("Type the email address the payment was made with."))
    }
    return try {
        support.sendRefundLink(trimmed)
        RefundLinksAsked(
            true,
            Localizer.localize("If this address made a payment that can still be refunded, a link to refund it was mailed to it."),
        )
    } catch (ex: ApiException) {
        // Only ApiException is turned into a result; any other error propagates.
        RefundLinksAsked(false, ex.message)
    }
}
