/*
 * Turns a loan length in days into display text, in title case or lower case, with null meaning a
 * loan that never ends.
 */
package com.garrelia.core.readers

object LoanPeriods {
    /**
     * Read from ReadersRules.current on every access, so it follows whatever rules are current;
     * null entries show as For Good.
     */
    val loanDays: List<Int?>
        get() = ReadersRules.current.loanDayOptions()

    fun formatLoanPeriod(days: Int?): String {
        if (days == null) return "For Good"
        if (days == 14) return "For 2 Weeks"
        if (days == 30) return "For a Month"
        if (days == 365) return "For a Year"
        // Exact matches are checked first, so 30 gives For a Month, 60 lands here as For 2 Months,
        // and 45 goes on to For 45 Days.
        if (days % 30 == 0) return "For ${days / 30} Months"
        return "For $days Days"
    }

    /**
     * Follows the same branch order as formatLoanPeriod, so both forms always pick the same
     * wording.
     */
    fun formatLoanPeriodLower(days: Int?): String {
        if (days == null) return "for good"
        if (days == 14) return "for 2 weeks"
        if (days == 30) return "for a month"
        if (days == 365) return "for a year"
        if (days % 30 == 0) return "for ${days / 30} months"
        return "for $days days"
    }
}
