/*
 * Converts the distance between two instants into a short localized phrase, for the past or the
 * future. Both directions use the same steps: under a minute, whole minutes, whole hours, a
 * one-day word, then whole days. Each unit is found by integer division, so values are truncated,
 * not rounded.
 */
package com.garrelia.core.readers

import com.garrelia.core.localization.Localizer
import java.time.Duration
import java.time.Instant

object RelativeTimeFormatter {
    fun elapsedAgo(
        since: Instant,
        now: Instant = Instant.now(),
    ): String {
        // The value is clamped at zero, so a since value later than now reads "now". For example,
        // 90 minutes gives hours = 1, which reads "1 hour ago".
        val seconds = Duration.between(since, now).seconds.coerceAtLeast(0L)
        val minutes = seconds / 60
        val hours = minutes / 60
        val days = hours / 24
        return when {
            seconds < 60 -> Localizer.localize("now")
            minutes < 60 ->
                if (minutes ==
                    1L
                ) {
                    Localizer.localize("1 minute ago")
                } else {
                    Localizer.localize("%1\$@ minutes ago", minutes)
                }
            hours < 24 ->
                if (hours ==
                    1L
                ) {
                    Localizer.localize("1 hour ago")
                } else {
                    Localizer.localize("%1\$@ hours ago", hours)
                }
            // This branch covers 24 to 47 hours. At 48 hours the result becomes "2 days ago".
            days < 2 -> Localizer.localize("yesterday")
            else -> Localizer.localize("%1\$@ days ago", days)
        }
    }

    fun timeUntil(
        target: Instant,
        now: Instant,
    ): String {
        // Nothing is clamped here. A target already in the past gives negative seconds, which fall
        // below 60 and read "now".
        val seconds = Duration.between(now, target).seconds
        val minutes = seconds / 60
        val hours = minutes / 60
        val days = hours / 24
        return when {
            seconds < 60 -> Localizer.localize("now")
            minutes < 60 ->
                if (minutes ==
                    1L
                ) {
                    Localizer.localize("in 1 minute")
                } else {
                    Localizer.localize("in %1\$@ minutes", minutes)
                }
            hours < 24 ->
                if (hours ==
                    1L
                ) {
                    Localizer.localize("in 1 hour")
                } else {
                    Localizer.localize("in %1\$@ hours", hours)
                }
            // A gap of 24 to 47 hours reads "tomorrow", even if the calendar date is two days
            // away.
            days < 2 -> Localizer.localize("tomorrow")
            else -> Localizer.localize("in %1\$@ days", days)
        }
    }
}
