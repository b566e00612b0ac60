package com.garrelia.core.readers

import com.garrelia.core.localization.AppLocale
import com.garrelia.core.localization.Localizer
import kotlinx.serialization.Serializable
import java.text.NumberFormat

/**
 * Reader activity: the day tally, the level it maps to, the thresholds of the
 * current and the next level, and an optional support multiplier.
 */
@Serializable
data class ReadersActivity(
    /** Days the book counted (fractions for partial credit). */
    val days: Double = 0.0,
    val level: Int = 0,
    /** Lower threshold of the current level. */
    val levelDays: Int = 0,
    /** Threshold of the next level. */
    val nextLevelDays: Int = 0,
    /** Support multiplier; null when inactive. */
    val multiplier: Double? = null,
) {
    /**
     * Progress within the current level as `0...1` for the gauge; 0 when there
     * is no span up to a next level.
     */
    val progress: Double
        get() {
            // With the default thresholds both 0, or next not above current, span is not positive
            // and progress stays 0.
            val span = (nextLevelDays - levelDays).toDouble()
            // Example: levelDays 10, nextLevelDays 20, days 15 gives 0.5. Days past the next
            // threshold clamp to 1 and days below the current one clamp to 0.
            return if (span > 0) ((days - levelDays) / span).coerceIn(0.0, 1.0) else 0.0
        }

    /** Days adapted to the display locale. */
    val formattedDays: String get() = formatNumber(days, 1)

    /**
     * Support multiplier or null: visible only when one is set and it is
     * above 1.
     */
    val formattedMultiplier: String?
        get() = multiplier?.takeIf { it > 1.0 }?.let { formatNumber(it, 2) }

    private fun formatNumber(value: Double, maxFractionDigits: Int): String {
        // Built per call so the current effective locale applies.
        val formatter = NumberFormat.getNumberInstance(AppLocale.locale())
        // Whole values drop the fraction: 3.0 shows as "3", and 2.46 with one digit shows as
        // "2.5".
        formatter.minimumFractionDigits = 0
        formatter.maximumFractionDigits = maxFractionDigits
        return formatter.format(value)
    }

    /** Summary: "[days] active days · the next level at [n]". */
    fun summary(): String = Localizer.localize("%1\$@ active days · the next level at %2\$@", formattedDays, nextLevelDays)

    /**
     * Short note about the day's support status; null when the multiplier is
     * hidden.
     */
    fun supportText(): String? {
        // A multiplier of 1 or below yields no note.
        val value = formattedMultiplier ?: return null
        return Localizer.localize("Today counts ×%1\$@ (supporting and tipping)", value)
    }

    /** Localized activity level. */
    fun levelText(): String = Localizer.localize("Activity level %1\$@", level)
}
