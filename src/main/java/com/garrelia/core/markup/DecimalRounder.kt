package com.garrelia.core.markup

import com.garrelia.core.model.roundHalfUp
import kotlin.math.pow

/** Rounding helpers. */
object DecimalRounder {
    /** @param digits number of decimal places */
    fun roundTo(
        value: Double,
        digits: Int,
    ): Double {
        // Example: roundTo(1.25, 1) scales to 12.5, rounds half up to 13, then returns 1.3.
        val factor = 10.0.pow(digits)
        return roundHalfUp(value * factor) / factor
    }
}
