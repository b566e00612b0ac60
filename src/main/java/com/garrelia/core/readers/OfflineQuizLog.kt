/*
 * Keeps an immutable log of quiz plays made offline, plus the last offer heard and the day it was
 * heard, and works out what remains of that offer for a given day. Every with-method returns a
 * changed copy, so callers must keep the returned log. getRemainingOffer counts the offer's own
 * totals only when it was heard on the same day.
 */
package com.garrelia.core.readers

import java.time.LocalDate
import kotlinx.serialization.Serializable
import kotlin.math.max

@Serializable
data class OfflineQuizLog(
        val plays: List<OfflineQuizPlay> = emptyList(),
        val open: OfflineOpenPlay? = null,
        private val heardOffer: QuizOffer? = null,
        private val heardDay: String? = null,
) {

    // Number of days that offline plays are kept; 14 when no offer has been heard.
    val dailyLimit: Int
        get() = heardOffer?.offlineDays ?: 14

    /**
     * The offer's open field is cleared before it is stored.
     */
    fun withHeardOffer(offer: QuizOffer, date: LocalDate = LocalDate.now()): OfflineQuizLog =
            copy(heardOffer = offer.copy(open = null), heardDay = date.toString())

    fun withPlay(play: OfflineQuizPlay): OfflineQuizLog = copy(plays = plays + play)

    /**
     * Keeps plays on or after the cutoff day, so the cutoff day itself is kept.
     */
    fun withRecentPlays(date: LocalDate = LocalDate.now()): OfflineQuizLog {
        // ISO-8601 day strings compare in calendar order.
        val cutoff = date.minusDays(dailyLimit.toLong()).toString()
        return copy(plays = plays.filter { it.day >= cutoff })
    }

    fun withoutResults(results: List<OfflineQuizResult>): OfflineQuizLog {
        // Results with a null id are skipped and remove nothing.
        val ids = results.mapNotNull(OfflineQuizResult::id).toSet()
        return copy(plays = plays.filter { it.id !in ids })
    }

    fun getRemainingOffer(date: LocalDate = LocalDate.now()): QuizOffer? {
        val offer = heardOffer ?: return null

        val todays = plays.filter { it.day == date.toString() }
        val heardToday = heardDay == date.toString()

        // Example: heard today with playsToday 2, plus 1 logged play today, gives used 3; with
        // dailyPlays 5, playsLeft is 2, and it never drops below 0.
        val used = (if (heardToday) offer.playsToday else 0) + todays.size
        val playsLeft = max(offer.dailyPlays - used, 0)

        val reward = if (heardToday) offer.rewardedToday else 0.0
        val earned = todays.sumOf(OfflineQuizPlay::reward)

        return offer.copy(
                playsToday = used,
                playsLeft = playsLeft,
                rewardedToday = reward + earned,
        )
    }
}
