package com.garrelia.core.media

import com.garrelia.core.localization.Localizer
import java.math.BigDecimal
import kotlin.math.floor

object PlaybackSpeed {
    /** The presets offered: 0.25, 0.5, 1, 2 and 5. */
    val presets: List<Double> = listOf(0.25, 0.5, 1.0, 2.0, 5.0)

    /** Rounds to the nearest quarter within 0.25 to 60; anything not finite becomes 1. */
    fun clamp(multiplier: Double): Double {
        if (!multiplier.isFinite()) return 1.0
        // Rounds before clamping: 0.1 becomes 0, then 0.25.
        return (Math.round(multiplier * 4) / 4.0).coerceIn(0.25, 60.0)
    }

    /**
     * Multipliers count minutes: 1.5 gives 90 seconds.
     */
    fun toSeconds(multiplier: Double): Double = clamp(multiplier) * 60

    fun format(multiplier: Double): String {
        val value = clamp(multiplier)
        // Whole values without a fraction, others without trailing zeros.
        val text = if (value == floor(value)) value.toLong().toString()
        else BigDecimal(value).stripTrailingZeros().toPlainString()
        return Localizer.localize("%1\$@ min", text)
    }
}
