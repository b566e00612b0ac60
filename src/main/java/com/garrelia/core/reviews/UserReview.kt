package com.garrelia.core.reviews

import kotlinx.serialization.Serializable

/** A rich user-authored review ("rate & review"). Timestamps are anchored to
 *  Jan 1 2001; we expose epoch millis instead. */
@Serializable
data class UserReview(
    val rating: Int? = null,
    val text: String = "",
    val createdAt: Double? = null,  // seconds since Jan 1 2001
    val updatedAt: Double? = null,
) {
    /**
     * A rating of 0 still counts as content; only a null rating with whitespace-only text is
     * blank.
     */
    val isBlank: Boolean get() = rating == null && text.isBlank()

    /** [updatedAt] as epoch millis, or null when absent. */
    val updatedAtMillis: Long? get() = updatedAt?.let { fromAppleSeconds(it) }

    companion object {
        private const val APPLE_EPOCH_MILLIS = 978_307_200_000L

        /**
         * Rounds to the nearest millisecond, so 1.5 seconds gives 978_307_201_500 and 0.0 gives
         * the constant itself.
         */
        fun fromAppleSeconds(seconds: Double): Long =
            APPLE_EPOCH_MILLIS + Math.round(seconds * 1000)

        /**
         * Inverse of fromAppleSeconds, for example 978_307_201_500 gives 1.5.
         */
        fun toAppleSeconds(millis: Long): Double = (millis - APPLE_EPOCH_MILLIS) / 1000.0
    }
}
