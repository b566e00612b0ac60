package com.garrelia.core.reader

import com.garrelia.core.localization.Localizer

/**
 * Formats reading estimates into human-readable strings.
 */
object ReadingTimeFormatter {

    /** Formats a duration into a short human readable string */
    fun formatDuration(seconds: Double): String {
        // Math.round rounds to the nearest minute, so 29 s gives 0 ("under a minute") and 90 s
        // gives 2 min. Negative input also reads as under a minute.
        val minutes = Math.round(seconds / 60).toInt()

        return when {
            minutes < 1 -> Localizer.localize("under a minute")
            minutes < 60 -> Localizer.localize("%1\$@ min", minutes)
            else -> {
                // For example, 135 minutes gives "2 h 15 min" and 120 minutes gives "2 h".
                val hours = minutes / 60
                val remainingMinutes = minutes % 60
                if (remainingMinutes == 0) {
                    Localizer.localize("%1\$@ h", hours)
                } else {
                    Localizer.localize("%1\$@ h %2\$@ min", hours, remainingMinutes)
                }
            }
        }
    }

    /** Formats time left in chapter */
    fun formatTimeLeftInChapter(seconds: Double): String {
        return Localizer.localize("%1\$@ left in chapter", formatDuration(seconds))
    }

    /** Formats time left in book */
    fun formatTimeLeftInBook(seconds: Double): String {
        return Localizer.localize("%1\$@ left in book", formatDuration(seconds))
    }
}
