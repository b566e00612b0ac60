package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/** The daily-quiz offer: the available quiz sizes, the daily play and reward state, and the quiz
 *  language lists. */
@Serializable
data class QuizOffer(
    val sizes: List<Size> = emptyList(),
    val passPercent: Int = 60,
    val dailyPlays: Int = 20,
    val playsToday: Int = 0,
    val playsLeft: Int = 0,
    val dailyReward: Double = 3.0,
    val rewardedToday: Double = 0.0,
    val questions: Int = 0,
    val languages: List<String>? = null,
    val homeLanguages: List<String>? = null,
    val worldLanguages: List<String>? = null,
    val homeDailyReward: Double? = null,
    /** The quiz play currently open, or `null` when there is none. */
    val open: QuizPlay? = null,
    val hintPassPercent: Int? = null,
    val offlineDays: Int? = null,
) {
    /**
     * One entry of sizes. questions, minutes and reward have no defaults, so decoding fails when
     * any is missing; homeReward may be left out and is then null.
     */
    @Serializable
    data class Size(
        val questions: Int,
        val minutes: Int,
        val reward: Double,
        val homeReward: Double? = null,
    )
}
