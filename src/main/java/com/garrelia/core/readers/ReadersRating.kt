/*
 * Holds a serializable rating summary: a nullable average read through averageOrZero, a count and
 * the user's own value. The companion turns a star value into text, share text, per-star fill
 * states and a 1–10 integer.
 */
package com.garrelia.core.readers

import com.garrelia.core.localization.Localizer
import kotlin.math.ceil
import kotlinx.serialization.Serializable

@Serializable
data class ReadersRating(
    private val average: Double? = null,
    val count: Int = 0,
    val mine: Double? = null,
) {
    val averageOrZero: Double get() = average ?: 0.0

    companion object {
        val EMPTY: ReadersRating = ReadersRating()

        fun formatStars(value: Double): String {
            // Truncates the value, so 3.7 gives "3½" and 2.4 gives "2".
            val whole = value.toInt()
            val half = value - whole
            return if (half >= 0.5) {
                if (whole == 0) "½" else "$whole½"
            } else {
                "$whole"
            }
        }

        fun formatShareText(title: String, value: Double): String =
            Localizer.localize("I rated “%1\$@” %2\$@ out of 5.", title, formatStars(value))

        /** Filled halves (0…2) of each of the five stars for [value]. */
        fun starStates(value: Double): List<Int> {
            // Rounds to half-stars, so 3.7 gives 7 and states 2,2,2,1,0.
            val rating = Math.round(value * 2).toInt()
            return (0 until 5).map { (rating - it * 2).coerceIn(0, 2) }
        }

        /**
         * The epsilon stops 0.7 * 10, which is 7.000000000000001 as a double, from rounding up to
         * 8, while 0.42 still gives 5.
         */
        fun toTenths(value: Double): Int =
            ceil(value * 10 - 1e-9).toInt().coerceIn(1, 10)
    }
}
