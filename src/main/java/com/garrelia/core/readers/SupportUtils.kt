package com.garrelia.core.readers

import com.garrelia.core.localization.Localizer
import com.garrelia.core.support.SupportLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object SupportUtils {

/*
 * Support helpers: amounts, progress toward the next gift code, the
 * account lock, the account's own support and the monthly stop link.
 */

private val EMAIL_PATTERN = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

/**
 * Whole dollars drop the cents: 1200 gives "US$12", 1250 gives "US$12.50".
 */
fun formatUsd(cents: Int): String =
    if (cents % 100 == 0) "US\$${cents / 100}"
    else "US\$%d.%02d".format(cents / 100, cents % 100)

/** How much more in tips earns the next gift code. */
fun codesUntilNext(codes: GarreLiaCodes): Int = when {
    // Before unlocking, the first code needs the unlock amount plus a full code amount: unlock 500
    // and code 2500 give 3000.
    codes.unlockCents > 0 -> codes.unlockCents + codes.codeCents
    else -> codes.codeCents - codes.towardCents
}

/** The pace toward codes, as one sentence. */
fun codeProgressText(codes: GarreLiaCodes): String = when {
    // unlockCents is checked first, so towardCents is ignored while the app is still locked.
    codes.unlockCents > 0 ->
        Localizer.localize("%1\$@ more in tips unlocks the app; then every %2\$@ earns a gift code.", *arrayOf<Any?>(formatUsd(codes.unlockCents), formatUsd(codes.codeCents)))

    codes.towardCents > 0 ->
        Localizer.localize("%1\$@ of your tips is kept toward the next gift code: %2\$@ more for another.", *arrayOf<Any?>(formatUsd(codes.towardCents), formatUsd(codesUntilNext(codes))))

    else -> Localizer.localize("Every %1\$@ you tip earns another gift code.", *arrayOf<Any?>(formatUsd(codes.codeCents)))
}

fun availableCodes(codes: GarreLiaCodes): List<GarreLiaCode> =
    codes.codes.filter { it.isActiveDonation }

/**
 * Active codes are excluded, so this list never overlaps availableCodes.
 */
fun donationCodes(codes: GarreLiaCodes): List<GarreLiaCode> =
    codes.codes.filter { !it.isActiveDonation && it.madeFor == "donation" }

/** The account lock of a support; null unless both of its dates parse. */
fun toSupportLock(support: OwnSupport): SupportLock? {
    val lockedAt = support.lockedAt?.let { SupportLock.parseInstant(it) } ?: return null
    val openUntil = support.openUntil?.let { SupportLock.parseInstant(it) } ?: return null
    return SupportLock(lockedAt, openUntil, support.lockReason, support.lockedByAdmin ?: false)
}

/**
 * The account's own support, read back from `v1/me`. Null when the answer
 * holds no support, or when it cannot be decoded.
 */
suspend fun fetchOwnSupport(api: ReadersApi2): OwnSupport? {
    // A non-object answer or a missing support key gives null, but errors from the request itself
    // still propagate.
    val me = api.request("GET", "v1/me", null) as? JsonObject ?: return null
    val node: JsonElement = me["support"] ?: return null
    // Any decode failure becomes null rather than an error.
    return try {
        ReadersClient.json.decodeFromJsonElement(OwnSupport.serializer(), node)
    } catch (e: Throwable) {
        null
    }
}

/**
 * Asks for a link to stop a monthly tip to be mailed to the payer's email.
 */
suspend fun sendStopLink(support: StripeSupport, email: String): MonthlyLinksAsked {
    val e = email.trim()
    // The trimmed address is checked before any call is made.
    if (!EMAIL_PATTERN.matches(e))
        return MonthlyLinksAsked(false, Localizer.localize("Type the email address your monthly tip is paid with.", *arrayOf<Any?>()))
    // Only ApiException becomes a failed result with its message; other exceptions propagate.
    return try {
        support.sendMonthlyLink(e)
        MonthlyLinksAsked(true, Localizer.localize("If this address pays a monthly tip, a link to stop it was mailed to it.", *arrayOf<Any?>()))
    } catch (e: ApiException) {
        MonthlyLinksAsked(false, e.message)
    }
}
}
