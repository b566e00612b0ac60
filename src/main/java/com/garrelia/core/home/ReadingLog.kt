/*
 * Keeps an immutable, serializable reading history and derives goal progress, streaks and yearly
 * or lifetime summaries from it. Every mutator returns a new copy built with `copy`, so callers
 * must keep the returned value. `addReadingTime` writes one duration into three maps at once: per
 * day, per book per month, and per year per hour of day. The reviews read these back by matching
 * string prefixes on the date keys. Finish times are stored as epoch millis and turned into years
 * in the system default time zone.
 */
package com.garrelia.core.home

import java.time.LocalDate
import java.time.LocalDateTime
import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.Serializable

/**
 * Persisted reading history.
 * Stores daily duration in `seconds` and per-book duration in `books`; progress and reviews are derived.
 */
@Serializable
data class ReadingLog(
    val dailyGoalMinutes: Int = 5,
    val yearlyGoalBooks: Int = 3,
    private val seconds: Map<String, Double> = emptyMap(), // yyyy-MM-dd -> duration in seconds
    val finished: Map<String, Long> = emptyMap(), // bookKey -> finish time in epoch millis
    private val books: Map<String, Map<String, Double>> = emptyMap(), // bookKey -> { yyyy-MM -> seconds }
    private val hours: Map<String, List<Double>> = emptyMap(), // yyyy -> 24 buckets of hourly seconds
) {
    fun addReadingTime(secondsToAdd: Double, time: LocalDateTime = LocalDateTime.now(), bookKey: String? = null): ReadingLog {
        // Non-positive, NaN or infinite durations return the receiver unchanged, so none of the
        // maps gets a bad entry.
        if (secondsToAdd <= 0 || secondsToAdd.isNaN() || secondsToAdd.isInfinite()) return this
        val today = time.toLocalDate().toString()
        // The whole duration goes to the calendar day of `time`, even if the session started the
        // day before; only the hourly buckets split it across boundaries.
        val newSeconds = seconds + (today to (seconds[today] ?: 0.0) + secondsToAdd)
        val thisMonth = today.take(7)
        val newBooks = if (bookKey != null) {
            val current = books[bookKey] ?: emptyMap()
            books + (bookKey to (current + (thisMonth to (current[thisMonth] ?: 0.0) + secondsToAdd)))
        } else books

        val newHours = hours.toMutableMap()
        var remaining = secondsToAdd
        var segmentEnd = time
        // Walks backwards from `time`, treating it as the end of the session, and fills each clock
        // hour with at most the time elapsed inside it. Example: time 10:20 and 1800 seconds give
        // a first slice of 1200 s in hour 10, then segmentEnd becomes 10:00, hourStart 09:00 and
        // span 3600, so hour 9 gets the remaining 600 s.
        while (remaining > 0.0) {
            // Stepping back one millisecond keeps an end lying exactly on the hour inside the
            // previous hour; otherwise hourStart would equal segmentEnd and span would be zero.
            val safeEnd = segmentEnd.minusNanos(1_000_000)
            val hourStart = safeEnd.truncatedTo(java.time.temporal.ChronoUnit.HOURS)
            val span = java.time.Duration.between(hourStart, segmentEnd).toMillis() / 1000.0
            // The 0.001 floor ensures `remaining` shrinks on every pass, so the loop always ends.
            val slice = min(remaining, span.coerceAtLeast(0.001))
            // The key is the year of each slice, so a session crossing New Year splits between two
            // years' buckets.
            val key = hourStart.year.toString()
            // A stored list whose size is not 24 is replaced by fresh zeros instead of being
            // indexed.
            val buckets = (newHours[key]?.takeIf { it.size == 24 } ?: List(24) { 0.0 }).toMutableList()
            buckets[hourStart.hour] += slice
            newHours[key] = buckets
            remaining -= slice
            segmentEnd = hourStart
        }

        // Prune old daily entries beyond ~2 years when map grows large (stats kept in books/hours)
        val pruned = if (newSeconds.size > 800) {
            // A string comparison is enough because ISO dates with four-digit years sort lexically
            // in date order; pruning only runs above 800 entries and keeps the last 730 days.
            val cutoff = time.toLocalDate().minusDays(730).toString()
            newSeconds.filterKeys { it >= cutoff }
        } else newSeconds

        return copy(seconds = pruned, books = newBooks, hours = newHours)
    }

    fun getSecondsOn(date: LocalDate): Double = seconds[date.toString()] ?: 0.0
    /**
     * Truncates, so 119 seconds reads as 1 minute.
     */
    fun getMinutesOn(date: LocalDate): Int = (getSecondsOn(date) / 60).toInt()

    fun withGoals(dailyMinutes: Int, yearlyBooks: Int): ReadingLog =
        copy(dailyGoalMinutes = dailyMinutes.coerceIn(1, 1440), yearlyGoalBooks = yearlyBooks.coerceIn(1, 1000))

    /**
     * withGoals clamps the goal to at least 1, so the zero case can only arise from the
     * constructor or deserialized data. Example: 150 s against a 5-minute goal gives 0.5.
     */
    fun getGoalProgress(date: LocalDate): Double =
        if (dailyGoalMinutes <= 0) 1.0 else (getSecondsOn(date) / (dailyGoalMinutes * 60)).coerceAtMost(1.0)

    /**
     * The `it > 0` check means a day with no reading never counts, even if the goal were zero.
     */
    fun isGoalMet(date: LocalDate): Boolean = getSecondsOn(date).let { it > 0 && it >= dailyGoalMinutes * 60 }

    fun getCurrentStreak(date: LocalDate): Int {
        // If the goal is not met yet on `date`, counting starts from the day before, so an
        // unfinished today does not reset the streak.
        var current = if (isGoalMet(date)) date else date.minusDays(1)
        var streak = 0
        while (isGoalMet(current)) {
            streak += 1
            current = current.minusDays(1)
        }
        return streak
    }

    fun getSecondsForBook(bookKey: String, year: Int?): Double =
        books[bookKey].orEmpty().filterKeys { year == null || it.startsWith("%04d-".format(java.util.Locale.ROOT, year)) }.values.sum()

    fun getTopBooks(year: Int? = null): List<Pair<String, Double>> =
        books.keys.map { it to getSecondsForBook(it, year) }.filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<String, Double>> { it.second }.thenBy { it.first })

    /**
     * The hand-written equals compares doubles with Double.compare, so NaN equals NaN while 0.0
     * and -0.0 differ; the lifetime review uses year 0.
     */
    class YearReview(
        val year: Int,
        val seconds: Double,
        val daysRead: Int,
        val longestStreak: Int,
        val bestDay: LocalDate?,
        val bestDaySeconds: Double,
        val months: List<Double>,
        val hours: List<Double>,
        val finished: List<String>,
        val books: List<Pair<String, Double>>
    ) {
        // Gives the index of the first maximal bucket, or null when all buckets are zero or the
        // list is empty.
        val peakHour: Int? get() = hours.maxOrNull()?.takeIf { it > 0 }?.let { hours.indexOf(it) }
        override fun toString(): String = "YearReview(year=$year, seconds=$seconds, daysRead=$daysRead, longestStreak=$longestStreak, bestDay=$bestDay, bestDaySeconds=$bestDaySeconds, months=$months, hours=$hours, finished=$finished, books=$books)"
        override fun hashCode(): Int { var result = year.hashCode(); result = 31 * result + seconds.hashCode(); result = 31 * result + daysRead.hashCode(); result = 31 * result + longestStreak.hashCode(); result = 31 * result + (bestDay?.hashCode() ?: 0); result = 31 * result + bestDaySeconds.hashCode(); result = 31 * result + months.hashCode(); result = 31 * result + hours.hashCode(); result = 31 * result + finished.hashCode(); result = 31 * result + books.hashCode(); return result }
        override fun equals(other: Any?): Boolean { if (this === other) return true; if (other !is YearReview) return false; if (year != other.year) return false; if (java.lang.Double.compare(seconds, other.seconds) != 0) return false; if (daysRead != other.daysRead) return false; if (longestStreak != other.longestStreak) return false; if (bestDay != other.bestDay) return false; if (java.lang.Double.compare(bestDaySeconds, other.bestDaySeconds) != 0) return false; if (months != other.months) return false; if (hours != other.hours) return false; if (finished != other.finished) return false; if (books != other.books) return false; return true }
    }

    fun buildYearReview(year: Int): YearReview {
        val prefix = "%04d-".format(java.util.Locale.ROOT, year)
        // Reads only the daily map, so for years pruned from it the totals undercount while books
        // and hours still hold their time.
        val yearSeconds = seconds.filterKeys { it.startsWith(prefix) }
        val months = MutableList(12) { 0.0 }
        yearSeconds.forEach { (date, value) ->
            val month = date.drop(5).take(2).toIntOrNull()
            if (month != null && month in 1..12) months[month - 1] += value
        }

        // A day counts as read at 60 seconds or more, independent of the daily goal.
        val readingDays = yearSeconds.filterValues { it >= 60.0 }.keys
        var longest = 0
        var current = 0
        var daywalk = LocalDate.of(year, 1, 1)
        // Visits each calendar day of the year, including February 29 in leap years, resetting
        // `current` on any gap.
        while (daywalk.year == year) {
            current = if (readingDays.contains(daywalk.toString())) current + 1 else 0
            longest = max(longest, current)
            daywalk = daywalk.plusDays(1)
        }

        // Ties on seconds go to the earliest date key.
        val bestEntry = yearSeconds.entries.sortedWith(compareByDescending<Map.Entry<String, Double>> { it.value }.thenBy { it.key }).firstOrNull()
        return YearReview(
            year = year,
            seconds = yearSeconds.values.sum(),
            daysRead = readingDays.size,
            longestStreak = longest,
            bestDay = bestEntry?.let { LocalDate.parse(it.key) },
            bestDaySeconds = bestEntry?.value ?: 0.0,
            months = months,
            hours = hours[year.toString()] ?: List(24) { 0.0 },
            finished = finished.entries.filter { yearOf(it.value) == year }.sortedBy { it.value }.map { it.key },
            books = getTopBooks(year).take(10)
        )
    }

    fun buildLifetimeReview(): YearReview {
        // `years` also includes years that have only finished books, giving reviews with zero
        // reading time.
        val years = this.years.map { buildYearReview(it) }
        // Streak computed on real calendar dates (consecutive days), not string order
        val readingDaysSorted = seconds.filterValues { it >= 60.0 }.keys.sorted()
        var longest = 0
        var current = 0
        var previous: LocalDate? = null
        for (key in readingDaysSorted) {
            // An unparsable key is skipped without resetting `previous`.
            val d = runCatching { LocalDate.parse(key) }.getOrNull() ?: continue
            // A run continues only when `d` is exactly one day after the previous parsed day;
            // otherwise it restarts at 1.
            current = if (previous != null && previous.plusDays(1) == d) current + 1 else 1
            longest = max(longest, current)
            previous = d
        }
        // maxByOrNull keeps the first maximum, and `years` is sorted descending, so a tie goes to
        // the most recent year.
        val bestYear = years.maxByOrNull { it.bestDaySeconds }
        val months = MutableList(12) { 0.0 }
        val hours = MutableList(24) { 0.0 }
        years.forEach { y ->
            y.months.forEachIndexed { i, v -> months[i] += v }
            y.hours.forEachIndexed { i, v -> if (i < 24) hours[i] += v }
        }
        return YearReview(
            year = 0,
            seconds = seconds.values.sum(),
            daysRead = readingDaysSorted.size,
            longestStreak = longest,
            bestDay = bestYear?.bestDay,
            bestDaySeconds = bestYear?.bestDaySeconds ?: 0.0,
            months = months,
            hours = hours,
            finished = finished.entries.sortedBy { it.value }.map { it.key },
            books = getTopBooks().take(10)
        )
    }

    fun isFinished(bookKey: String): Boolean = bookKey in finished
    /**
     * Marking a book again overwrites its finish time rather than adding a second entry.
     */
    fun markFinished(bookKey: String, time: LocalDateTime = LocalDateTime.now()): ReadingLog =
        copy(finished = finished + (bookKey to time.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()))
    fun unmarkFinished(bookKey: String): ReadingLog = copy(finished = finished - bookKey)
    fun getFinishedBooks(year: Int): List<String> =
        finished.filterValues { yearOf(it) == year }.keys.toList()
    private fun yearOf(epochMillis: Long): Int =
        java.time.Instant.ofEpochMilli(epochMillis)
            .atZone(java.time.ZoneId.systemDefault())
            .toLocalDate()
            .year

    /**
     * Descending, with duplicates removed; keys whose first four characters are not a number are
     * ignored.
     */
    val years: List<Int> get() =
        (seconds.keys.mapNotNull { it.take(4).toIntOrNull() } +
            finished.values.map { yearOf(it) }).toSet().sortedDescending()
}
