/*
 * Turns StripePayment and StripePayments data into localized text for the payments screen: plan
 * labels, prices, summary lines, refund states, prompts and result messages. All wording goes
 * through Localizer.localize with numbered %1$@ placeholders. Dates arrive as strings and pass
 * through formatInstant, which reads them in this instance's zone and writes them with the
 * locale's long date pattern, optionally with the year removed. Several methods build on others,
 * for example refundPrompt and refundedMessage on amountText, and refundDescription on planLabel
 * and formatDate. The class holds no mutable state, so its output depends only on the
 * constructor's locale and zone and on Localizer.
 */
package com.garrelia.core.readers

import com.garrelia.core.localization.AppLocale
import com.garrelia.core.localization.Localizer
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Display formatting for the payments screen.
 */
class PaymentFormatter(
    private val locale: Locale = defaultLocale(),
    private val zone: ZoneId = ZoneId.systemDefault(),
) {
    fun planLabel(payment: StripePayment): String =
        when (payment.findByKind()) {
            SupportType.Lifetime -> Localizer.localize("Supporter — Lifetime")
            SupportType.Monthly -> Localizer.localize("Monthly tip")
            else -> Localizer.localize("Tip", "money")
        }

    /** Amount in cents and currency code as one symbol-led price. */
    fun amountText(payment: StripePayment): String {
        // A value of 1250 with currency "usd" gives "US$12.50". A value of 5 with "eur" gives "EUR
        // 0.05", because %02d pads the remainder.
        val cents = payment.amountCents
        val prefix =
            if (payment.currency.equals("usd", ignoreCase = true)) {
                "US$"
            } else {
                "${payment.currency.uppercase(Locale.ROOT)} "
            }
        // Locale.ROOT keeps a dot separator and ASCII digits whatever the device locale is.
        return String.format(Locale.ROOT, "%s%d.%02d", prefix, cents / 100, cents % 100)
    }

    /** Second line: payment date · card, or next renewal for monthly. */
    fun summary(payment: StripePayment): String {
        // Slot 0 always holds the date. Any empty entry is dropped at the join, so a missing date
        // leaves no leading separator.
        val parts = ArrayList<String>(3)
        parts.add("")
        parts[0] = formatDate(payment.paidAt)
        val renews = payment.renews
        // For a monthly plan with a known renewal, the renewal date (without the year) takes the
        // place of the card. Otherwise a non-blank card is shown.
        if (payment.findByKind() == SupportType.Monthly && renews != null) {
            parts.add(Localizer.localize("renews %1\$@", formatDateWithoutYear(renews)))
        } else {
            payment.card?.takeIf { it.isNotBlank() }?.let { parts.add(it) }
        }
        // The output is "date · card" or "date · renews day month". When neither extra part
        // applies, it is just the date.
        return parts.filter { it.isNotEmpty() }.joinToString(" · ")
    }

    /**
     * One-line refund state for a payment row.
     */
    fun refundStatus(payment: StripePayment): String {
        if (payment.refundable) {
            // A refundable payment with no refundableUntil gets the bare "Refundable" label.
            val until =
                payment.refundableUntil
                    ?: return Localizer.localize("Refundable")
            return if (payment.findByKind() ==
                SupportType.Monthly
            ) {
                Localizer.localize("This month's payment, until %1\$@; the monthly tip stops too", formatDateWithoutYear(until))
            } else {
                Localizer.localize("Refundable until %1\$@", formatDateWithoutYear(until))
            }
        }
        // When a payment is not refundable, the server's reason code picks the message. A null or
        // unrecognized code gets the generic contact line.
        return when (payment.reason) {
            "too_old" -> Localizer.localize("Past 14 days: write to contact@garrelia.com")
            "refunded" ->
                payment.refundedAt?.let {
                    // If refundedAt is missing, the plain "Refunded" label is used instead.
                    Localizer.localize("Refunded on %1\$@", formatDate(it))
                } ?: Localizer.localize("Refunded")
            "not_latest_month" -> Localizer.localize("Only the latest month can be refunded here: write to contact@garrelia.com")
            "codes_used" -> Localizer.localize("A gift code it earned was redeemed: write to contact@garrelia.com")
            "limit" -> Localizer.localize("One self-service refund a year: write to contact@garrelia.com")
            else -> Localizer.localize("Write to contact@garrelia.com")
        }
    }

    /** The confirmation question naming the exact amount going back. */
    fun refundPrompt(payment: StripePayment): String =
        Localizer
            .localize("Refund %1\$@?", amountText(payment))

    /** Confirm-dialog body, grounded in what was actually paid and where it returns. */
    fun refundDescription(payment: StripePayment): String {
        // A blank card counts as absent. summary and refundedMessage follow the same rule.
        val card = payment.card?.takeIf { it.isNotBlank() }
        return if (card != null) {
            Localizer.localize(
                "%1\$@, paid %2\$@. It goes back to %3\$@ in full.",
                planLabel(payment),
                formatDate(payment.paidAt),
                card,
            )
        } else {
            Localizer.localize(
                "%1\$@, paid %2\$@. It goes back the way you paid, in full.",
                planLabel(payment),
                formatDate(payment.paidAt),
            )
        }
    }

    /** Note on when the next self-service refund opens, or null when there is none. */
    fun nextRefundNote(payments: StripePayments): String? {
        // Without selfRefundAgainAt there is no note at all, even when selfRefundUsedAt is set.
        val again = payments.selfRefundAgainAt ?: return null
        val used = payments.selfRefundUsedAt
        return if (used != null) {
            Localizer.localize(
                "You refunded a payment yourself on %1\$@. The next self-service refund opens on %2\$@; until then, write to contact@garrelia.com.",
                formatDate(used),
                formatDate(again),
            )
        } else {
            Localizer.localize("The next self-service refund opens on %1\$@; until then, write to contact@garrelia.com.", formatDate(again))
        }
    }

    /** Quiet success message; names where the money goes and notes the bank delay. */
    fun refundedMessage(payment: StripePayment): String {
        val card = payment.card?.takeIf { it.isNotBlank() }
        val base =
            if (card != null) {
                Localizer.localize(
                    "Refunded: %1\$@ goes back to %2\$@. Your bank may take a few days to show it.",
                    amountText(payment),
                    card,
                )
            } else {
                Localizer.localize("Refunded: %1\$@ goes back the way you paid. Your bank may take a few days to show it.", amountText(payment))
            }
        // Refunding a monthly payment also ends the tip, so the message says so.
        return if (payment.findByKind() ==
            SupportType.Monthly
        ) {
            base + " " + Localizer.localize("Your monthly tip has stopped.")
        } else {
            base
        }
    }

    /** The refusal's own message, or the default when it is blank. */
    fun nonRefundableMessage(refused: RefundResult.Refused): String =
        refused.errorMessage()?.takeIf { it.isNotBlank() }
            ?: Localizer.localize("This payment cannot be refunded here. Write to contact@garrelia.com.")

    /**
     * Both public date helpers use the LONG style. They differ only in whether the year stays.
     */
    fun formatDate(value: String?): String = formatInstant(value, FormatStyle.LONG, includeYear = true)

    fun formatDateWithoutYear(value: String?): String = formatInstant(value, FormatStyle.LONG, includeYear = false)

    private fun formatInstant(
        value: String?,
        style: FormatStyle,
        includeYear: Boolean,
    ): String {
        // Null gives an empty string. A string that neither parser accepts is returned as is, so
        // the screen shows the raw text instead of nothing.
        if (value == null) return ""
        // OffsetDateTime.parse is tried first. Instant.parse is the fallback.
        val instant =
            runCatching { OffsetDateTime.parse(value).toInstant() }.getOrNull()
                ?: runCatching { Instant.parse(value) }.getOrNull()
                ?: return value
        // Passing null as the time style asks for a date-only pattern.
        var pattern =
            DateTimeFormatterBuilder.getLocalizedDateTimePattern(
                style,
                null,
                IsoChronology.INSTANCE,
                locale,
            )
        // With a pattern like "d MMMM y", the regex removes " y", giving "d MMMM". With "MMMM d,
        // y", it removes ", y", giving "MMMM d". With "y年M月d日", it removes "y年", and the trim
        // gives "M月d日".
        if (!includeYear) {
            val withoutYear = pattern.replace(YEAR_FIELD_AND_SEPARATOR, " ")
            pattern =
                withoutYear
                    .replace(WHITESPACE_RUN, " ")
                    .trim()
                    .trimEnd(',', ' ')
        }
        // If the edited pattern cannot be built or applied, the raw input string is returned.
        return runCatching {
            instant
                .atZone(zone)
                .format(DateTimeFormatter.ofPattern(pattern, locale))
        }.getOrDefault(value)
    }

    companion object {
        /**
         * The regex matches an optional Latin or Arabic comma, the run of y letters, an optional
         * quoted literal (optionally followed by a dot) or a CJK year character, and the
         * whitespace on both sides.
         */
        private val YEAR_FIELD_AND_SEPARATOR = Regex("[,،]?\\s*y+\\s*(?:'[^']*'\\.?|[年년])?\\s*")
        private val WHITESPACE_RUN = Regex("\\s+")

        /** The plain-language refund terms shown above the payment actions. */
        val refundPolicyText: String
            get() =
                Localizer.localize(
                    "Within 14 days of a payment you can refund it yourself, once a year. It goes back the way you paid; your bank may take a few days to show it.",
                )

        /**
         * This runs when a default-constructed formatter is created. A language change only
         * affects formatters created afterwards.
         */
        fun defaultLocale(): Locale {
            // The app's own language tag, and UK not US for English.
            val tag = AppLocale.languageCode()
            return if (tag == "en") Locale.UK else AppLocale.localeFor(tag)
        }
    }
}
