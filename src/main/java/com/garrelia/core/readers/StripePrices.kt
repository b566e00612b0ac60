package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * Stripe pricing configuration.
 *
 * Every field has a default, so decoding still works when a field is missing
 * from the input.
 */
@Serializable
data class StripePrices(
    val available: Boolean = false,
    val currency: String = "usd",
    val lifetimeCents: Int = 799,
    /** Preset amounts (one-time). */
    val presets: List<Int> = listOf(5, 10, 15, 20),
    /** Preset amounts (monthly). */
    val monthlyPresets: List<Int> = listOf(5, 10, 15, 20),
    val leastUSD: Int = 1,
    val mostUSD: Int = 1000,
    val unlockCents: Int = 799,
    val codeCents: Int = 700,
    val publishableKey: String? = null,
    val message: String? = null,
    val merchantCountry: String? = null,
    val livemode: Boolean? = null,
    val codeMovesPerMonth: Int = 3
) {
    /** True when [usd] whole dollars falls inside [leastUSD]..[mostUSD]. */
    fun isWithinRange(usd: Int): Boolean = usd in leastUSD..mostUSD

    /**
     * Parse a price string into whole dollars, returning null unless it
     * lands inside [leastUSD]…[mostUSD]. Handles forms like "US$5",
     * "$5.00", "1,000", "5".
     */
    fun parsePriceCents(raw: String): Int? {
        // "US" must come off before "$" so "US$5" reduces to "5". Only ".00" or ".0" endings are
        // dropped, so "5.50" keeps its dot and toIntOrNull returns null.
        val usd = raw.trim().removePrefix("US").removePrefix("$").trim()
            .replace(",", "").removeSuffix(".00").removeSuffix(".0").toIntOrNull()
        // With the defaults, "1,000" gives 1000 while "1,001" and "0" give null. The result is
        // whole dollars, not cents.
        return usd?.takeIf { isWithinRange(it) }
    }
}
