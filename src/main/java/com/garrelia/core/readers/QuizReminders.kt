package com.garrelia.core.readers

import com.garrelia.core.localization.Localizer

/** Timing and text of the reminders sent before a quiz runs out. */
object QuizReminders {
    /** Minutes before expiry at which a reminder is due. */
    private val minutesBeforeExpiry: List<Int> = listOf(30, 15, 10)

    /** Notification key for one quiz of a book. */
    fun bookQuizKey(bookId: Int, quizId: Int): String = "bookQuiz.$bookId.$quizId"

    /** Reminder moments as (minutes, epoch-millis), keeping only those more than a second after [now]. */
    fun dueReminders(dueAtEpochMillis: Long, now: Long = System.currentTimeMillis()): List<Pair<Int, Long>> =
        minutesBeforeExpiry
            .map { it to dueAtEpochMillis - it * 60_000L }
            .filter { it.second - now > 1_000L }

    /** Title of the N-minutes-left reminder. */
    fun minutesLeftTitle(minutes: Int): String =
        Localizer.localize("Daily Quiz: %1\$@ minutes left", minutes)

    /** Body of every reminder. */
    fun expiryWarningText(): String = Localizer.localize("Come back and finish your quiz before its time runs out. What you have answered by then is scored.")
}
