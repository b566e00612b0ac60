/*
 * Schedules timed quiz notices per book. Each onTimeUpdate call cancels that book's earlier jobs,
 * launches one coroutine per reminder from QuizReminders.dueReminders, and records them in jobs,
 * keyed by book and then by minutes. A job that fires removes its own entry before showing, and
 * the book's entry goes once none remain. So onMinutesLeft and cancelAll only cancel jobs that are
 * still waiting.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.QuizReminders
import com.garrelia.core.readers.QuizTimerListener
import com.garrelia.core.readers.ReadersNotice
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Cancellable Book Quiz expiry warnings, one job per reminder and book; each
 * job waits until its due time and then hands a notice to [onShow].
 */
class QuizScheduler(
    private val scope: CoroutineScope,
    private val onShow: (ReadersNotice) -> Unit,
) : QuizTimerListener {

    /**
     * Inner maps are replaced whole, never mutated in place.
     */
    private val jobs = ConcurrentHashMap<Int, Map<Int, Job>>()

    override fun onTimeUpdate(bookId: Int, dueAt: Long) {
        // Cancelling first keeps a changed due time from leaving the old reminders running.
        onMinutesLeft(bookId)
        val reminders = QuizReminders.dueReminders(dueAt).associate { (mins, at) ->
            mins to scope.launch {
                // A due time already passed gives a negative delay, which returns at once.
                delay(at - System.currentTimeMillis())
                jobs.computeIfPresent(bookId) { _, map ->
                    (map - mins).ifEmpty { null }
                }
                onShow(
                    ReadersNotice.fromMap(
                        mapOf(
                            "kind" to "bookQuiz",
                            "play" to bookId.toString(),
                            "tag" to QuizReminders.bookQuizKey(bookId, mins),
                            "title" to QuizReminders.minutesLeftTitle(mins),
                            "body" to QuizReminders.expiryWarningText(),
                        ),
                    ),
                )
            }
        }
        if (reminders.isNotEmpty()) jobs[bookId] = reminders
    }

    /** Cancels all pending reminders of [bookId]. */
    override fun onMinutesLeft(bookId: Int) {
        jobs.remove(bookId)?.values?.forEach { it.cancel() }
    }

    fun cancelAll() = jobs.keys.toList().forEach(::onMinutesLeft)
}
