/*
 * Supplies the pieces of a yearly reading heatmap: intensityScale maps reading seconds to five
 * levels, colorFor blends any nonzero level from a base colour, buildWeeks lays a year out as
 * Sunday-first weeks of seven slots, and computeCellLayout sizes the cells. The other functions
 * format text labels.
 */
package com.garrelia.core.home

import java.time.LocalDate
import java.time.LocalTime
import java.time.Month
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.max

object HeatmapHelper {
    data class Rgb(val red: Float, val green: Float, val blue: Float)

    data class HeatmapCell(val width: Float, val height: Float, val gap: Float)

    fun formatDuration(seconds: Double): String {
        /**
         * Rounds to whole minutes first, so 3570 seconds becomes 60 and prints as "1 h", not "59
         * min".
         */
        val totalMinutes = Math.round(seconds / 60).toInt()

        if (totalMinutes < 60) {
            return "$totalMinutes min"
        }

        val minutes = totalMinutes % 60
        val hours = totalMinutes / 60

        return when (minutes) {
            0 -> "$hours h"
            else -> "$hours h $minutes min"
        }
    }

    fun formatDays(d: Int): String {
        if (d == 1) {
            return "1 day"
        }
        return "$d days"
    }

    fun monthName(monthIndex: Int, full: Boolean = false): String {
        val style = if (full) TextStyle.FULL else TextStyle.NARROW
        // monthIndex is zero-based, so 0 gives January; values outside 0..11 make Month.of throw.
        return Month.of(monthIndex + 1).getDisplayName(style, Locale.getDefault())
    }

    fun formatHour(hour: Int): String {
        val time = LocalTime.of(hour, 0)
        val fmt = DateTimeFormatter.ofPattern("h a", Locale.ENGLISH)
        return time.format(fmt)
    }

    fun intensityScale(seconds: Double): Double =
        when {
            seconds < 60 -> 0.0
            seconds < 15 * 60 -> 0.3
            seconds < 30 * 60 -> 0.5
            seconds < 60 * 60 -> 0.75
            else -> 1.0
        }

    fun heatmapCaption(
        compact: Boolean,
        darkColorScheme: Boolean,
    ): String {
        val base =
            if (darkColorScheme) {
                "Each block a day: the lighter, the longer read."
            } else {
                "Each block a day: the darker, the longer read."
            }
        if (compact) {
            return "$base Swipe across for another year."
        }
        return base
    }

    // Fits the week columns into the available width; the gap doubles once cells get wide enough.
    fun computeCellLayout(
        contentWidth: Float,
        contentHeight: Float,
        weekCount: Int,
        base: Float,
    ): HeatmapCell {
        val weeksF = max(weekCount, 1).toFloat()
        // Example: width 300, base 1 and 53 weeks give about 5.7 per week, under 8, so the gap
        // stays at base.
        val gap = if (contentWidth / base / weeksF < 8f) 1f * base else 2f * base
        // Columns split what is left after the gaps; rows assume seven days with six gaps; neither
        // goes below base.
        val cell = max(base, (contentWidth - gap * (weeksF - 1f)) / weeksF)
        val cellH = max(base, (contentHeight - gap * 6f) / 7f)

        return HeatmapCell(cell, cellH, gap)
    }

    fun colorFor(
        seconds: Double,
        base: Rgb,
        darkColorScheme: Boolean,
    ): Rgb? {
        val t = intensityScale(seconds).toFloat()
        if (t > 0) {
            return if (darkColorScheme) {
                // Dark schemes invert strength: level 1.0 becomes 0.3 and lightens towards white,
                // while level 0.3 becomes 1.0 and darkens by 45%.
                blendColor(base, (1.3f - t))
            } else {
                blendColor(base, t)
            }
        }
        // Under a minute gets no colour.
        return null
    }

    // Weeks start on Sunday; leading and trailing slots outside the year are null.
    fun buildWeeks(year: Int): List<List<LocalDate?>> {
        val firstDay = LocalDate.of(year, 1, 1)
        val cells = mutableListOf<LocalDate?>()

        // dayOfWeek.value runs from 1 (Monday) to 7 (Sunday), so mod 7 counts the empty slots
        // before 1 January: none when the year opens on a Sunday.
        repeat((firstDay.dayOfWeek.value % 7)) { cells.add(null) }
        var day = firstDay

        while (day.year == year) {
            cells.add(day)
            day = day.plusDays(1)
        }

        while (cells.size % 7 != 0) cells.add(null)

        return cells.chunked(7)
    }

    // Lightens weak intensities towards white and darkens strong ones.
    private fun blendColor(
        rgb: Rgb,
        strength: Float,
    ): Rgb {
        val a = max(0f, 0.7f * (1- strength) - 0.1f)
        val b = max(0f, strength - 0.55f)

        return Rgb(
            blendChannel(a, b, rgb.red),
            blendChannel(a, b, rgb.green),
            blendChannel(a, b, rgb.blue),
        )
    }

    /**
     * Moves towards white by a, then scales down by b: channel 0.5 with a 0.39 and b 0 gives
     * 0.695.
     */
    private fun blendChannel(
        a: Float,
        b: Float,
        channel: Float,
    ): Float = (channel + (1 - channel) * a) * (1 - b)
}
