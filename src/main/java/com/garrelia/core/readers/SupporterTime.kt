package com.garrelia.core.readers

/**
 * The time a supporter has paid for: a month for each US$5 tipped, a year
 * for each twelve months.
 **/
data class SupporterTime(val years: Int, val months: Int) {
    val isZero: Boolean get() = years == 0 && months == 0

    companion object {
        /** Floor division by five, with negative input counted as none. */
        fun fromTipCents(cents: Int): SupporterTime {
            // Example: 130 gives 26, so 2 years and 2 months.
            val total = maxOf(cents, 0) / 5
            return SupporterTime(years = total / 12, months = total % 12)
        }
    }
}
