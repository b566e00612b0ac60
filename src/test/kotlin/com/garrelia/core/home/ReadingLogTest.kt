/*
 * Tests ReadingLog's daily goal, streaks and year and lifetime reviews against a fixed date, so
 * the results never depend on the clock. The read helper logs minutes for book-1 a given number of
 * days before that date, at half past an hour. Every ReadingLog call returns the log the test goes
 * on with. The last test checks ReadLists filtering with the log's finished check.
 */
package com.garrelia.core.home

import java.time.LocalDate
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ReadingLogTest {

    private val today = LocalDate.of(2024, 3, 10)

    private fun ReadingLog.read(minutes: Int, daysAgo: Long, hour: Int = 21): ReadingLog =
        addReadingTime(minutes * 60.0, today.minusDays(daysAgo).atTime(hour, 30), "book-1")

    @Test
    fun `the streak counts the days that met the goal, today only once it is met`() {
        val log = ReadingLog().withGoals(dailyMinutes = 10, yearlyBooks = 12)
            .read(12, daysAgo = 5)
            .read(9, daysAgo = 4) // short of the goal: breaks the run
            .read(10, daysAgo = 3)
            .read(30, daysAgo = 2)
            .read(11, daysAgo = 1)
            .read(5, daysAgo = 0)

        assertFalse(log.isGoalMet(today))
        // Five of the ten minutes gives 0.5. The streak of 3 counts the 10, 30 and 11 minutes of
        // the last three days and stops at the 9 minutes four days back. Today does not count
        // while it is below the goal.
        assertEquals(0.5, log.getGoalProgress(today))
        assertEquals(3, log.getCurrentStreak(today))

        // Five more minutes bring today to 10, which meets the goal and makes the streak 4.
        val later = log.read(5, daysAgo = 0, hour = 22)
        assertTrue(later.isGoalMet(today))
        assertEquals(1.0, later.getGoalProgress(today))
        assertEquals(4, later.getCurrentStreak(today))
        // A day with no reading at all ends the streak, even though today has not begun.
        assertEquals(0, later.getCurrentStreak(today.plusDays(2)))
    }

    @Test
    fun `goals are clamped, and a day without reading never meets a goal`() {
        val log = ReadingLog().withGoals(dailyMinutes = 0, yearlyBooks = 5000)
        // The daily goal is clamped to 1 through 1440, the minutes in a day, and the yearly goal
        // to at most 1000.
        assertEquals(1, log.dailyGoalMinutes)
        assertEquals(1000, log.yearlyGoalBooks)
        assertFalse(log.isGoalMet(today))
        assertEquals(1440, ReadingLog().withGoals(dailyMinutes = 2000, yearlyBooks = 1).dailyGoalMinutes)
    }

    @Test
    fun `reading time is split across the hours it spanned and odd durations are ignored`() {
        // The timestamp marks the end of the session. 1800 s ending at 10:20 started at 09:50,
        // which puts 600 s in hour 9 and 1200 s in hour 10.
        val log = ReadingLog()
            .addReadingTime(1800.0, today.atTime(10, 20), "book-1")
            .addReadingTime(-5.0, today.atTime(11, 0))
            .addReadingTime(Double.NaN, today.atTime(11, 0))

        val review = log.buildYearReview(2024)
        assertEquals(1800.0, review.seconds)
        assertEquals(600.0, review.hours[9])
        assertEquals(1200.0, review.hours[10])
        // Hour 10 is the peak because 1200 s beats 600 s.
        assertEquals(10, review.peakHour)
        assertEquals(listOf("book-1" to 1800.0), review.books)
    }

    @Test
    fun `the year's longest streak needs a minute a day and stops at the year's end`() {
        val newYear = LocalDate.of(2024, 1, 1)
        var log = ReadingLog()
        for (day in listOf(-2L, -1L, 0L, 1L, 3L, 4L)) {
            log = log.addReadingTime(120.0, newYear.plusDays(day).atTime(12, 0))
        }
        // Jan 3 gets only 30 s, below the one-minute threshold, so it breaks the run.
        log = log.addReadingTime(30.0, newYear.plusDays(2).atTime(12, 0))

        val review = log.buildYearReview(2024)
        // In 2024, Jan 1 to 2 and Jan 4 to 5 are runs of 2. The review of 2023 ends its run of Dec
        // 30 to 31 at the year's end, while the lifetime review joins Dec 30 to Jan 2 into 4.
        assertEquals(2, review.longestStreak)
        assertEquals(4, review.daysRead)
        assertEquals(2, log.buildYearReview(2023).longestStreak)
        assertEquals(4, log.buildLifetimeReview().longestStreak)
    }

    @Test
    fun `the year review finds its reading in a locale that writes other digits`() {
        val saved = Locale.getDefault()
        // The Egyptian Arabic locale formats numbers with other digits. The locale is restored in
        // finally so later tests run under the usual one.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        try {
            val log = ReadingLog().addReadingTime(1800.0, today.atTime(10, 20), "book-1")
            assertEquals(1800.0, log.buildYearReview(2024).seconds)
            assertEquals(1800.0, log.getSecondsForBook("book-1", 2024))
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun `a book finished in the log is hidden from a read list that hides read books`() {
        val book = com.garrelia.core.model.BookRecord(id = "7", title = "Seven", libraryID = "local:")
        val lists = ReadLists()
        val list = lists.createList("Summer", listOf(book)).copy(hidesRead = true)
        // Assigning lists makes the ReadLists object hold the copy with hidesRead set.
        lists.lists = listOf(list)
        val log = ReadingLog().markFinished(book.key)

        // filterItems drops the finished book, while countMatching still counts it as matching.
        assertEquals(emptyList(), lists.filterItems(list, log::isFinished))
        assertEquals(1, lists.countMatching(list, log::isFinished))
    }
}
