package com.garrelia.core.home

import java.time.LocalDate
import kotlinx.serialization.Serializable

// Tracker for daily app usage and usage of the admin interface

@Serializable
data class ActivityLog(

    val app: Map<String, Double> = emptyMap(),

    val admin: Map<String, Double> = emptyMap(),

    val told: Map<String, ActivityDay> = emptyMap()
) {

    // Add actual time spent in the app onto this day.
    fun addAppSeconds(seconds: Double, date: LocalDate = LocalDate.now()): ActivityLog {
        // skip non-finite values, sessions of 0 seconds or of half a day and more
        if (!isPlausibleDuration(seconds)) return this

        val key = date.toString()
        val updated = app + (key to ((app[key] ?: 0.0) + seconds))
        return copy(app = updated).pruneOld(date)
    }

    // Same as addAppSeconds, but for time spent on the admin page
    fun addAdminSeconds(seconds: Double, date: LocalDate = LocalDate.now()): ActivityLog {
        if (!isPlausibleDuration(seconds)) return this

        val key = date.toString()
        val updated = admin + (key to ((admin[key] ?: 0.0) + seconds))
        return copy(admin = updated).pruneOld(date)
    }

    private fun isPlausibleDuration(seconds: Double): Boolean {
        return seconds.isFinite() && seconds > 0.0 && seconds < 12 * 60 * 60
    }

    // Once there are more than 80 entries, drop everything older than 31 days
    private fun pruneOld(date: LocalDate): ActivityLog {
        // Only app and admin entries count toward the limit, but told is pruned with them.
        if (app.size + admin.size <= 80) return this

        // Cutoff compares ISO yyyy-MM-dd strings, whose text order matches date order. Keys equal
        // to the cutoff, exactly 31 days back, are kept.
        val cutoff = date.minusDays(31).toString()
        return copy(
            app = app.filterKeys { it >= cutoff },
            admin = admin.filterKeys { it >= cutoff },
            told = told.filterKeys { it >= cutoff }
        )
    }

    fun getRecentDays(log: ReadingLog, date: LocalDate): List<ActivityDay> {
        val days = mutableListOf<ActivityDay>()
        // Covers 32 days, oldest first, ending with date itself.
        for (i in 31 downTo 0) {
            val d = date.minusDays(i.toLong())
            val key = d.toString()
            val day = ActivityDay(
                day = key,
                app = ((app[key] ?: 0.0) / 60).toInt(),
                read = log.getMinutesOn(d),
                admin = ((admin[key] ?: 0.0) / 60).toInt()
            )

            // only keep days where something actually happened
            if (day.app + day.read + day.admin > 0) {
                days.add(day)
            }
        }
        return days
    }

    fun getUnreportedDays(log: ReadingLog, date: LocalDate): List<ActivityDay> {
        // A day counts as unreported whenever any of its minute totals differs from the copy last
        // told, so growing totals get reported again.
        return getRecentDays(log, date).filter { told[it.day] != it }
    }

    // record which days were reported, so unchanged days are not reported again
    fun withToldDays(list: List<ActivityDay>): ActivityLog {
        // A newer entry for the same day replaces the older one.
        return copy(told = told + list.associateBy { it.day })
    }
}
