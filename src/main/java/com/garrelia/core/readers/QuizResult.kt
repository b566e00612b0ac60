package com.garrelia.core.readers

import kotlin.math.roundToLong
import kotlinx.serialization.Serializable

// Outcome of one quiz attempt, with the updated daily reward totals.
@Serializable
data class QuizResult(
    val correct: Int,
    val answered: Int,
    val questions: Int,
    val percent: Double,
    val passed: Boolean,
    val reward: Double,
    val rewardedToday: Double,
    val dailyReward: Double,
    val playsLeft: Int,
    // activity block, if any
    val activity: QuizActivity? = null,
    // whether this attempt used hints
    val hinted: Boolean? = null
) {
    companion object {
        // Grade one completed attempt against the offer's config and
        // apply the daily-reward limit: the reward is capped by what is
        // still left of the daily reward.
        internal fun create(
            correct: Int,
            answered: Int,
            questions: Int,
            available: Double,
            offer: QuizOffer?,
            hinted: Boolean,
            dailyRewardOverride: Double?
        ): QuizResult {
            // One decimal place: 2 of 3 correct gives 666.67, which rounds to 667 and then to
            // 66.7. Zero questions gives 0.
            val percent = if (questions > 0) Math.round(correct.toDouble() / questions * 1000) / 10.0 else 0.0
            val passPercent = if (hinted) offer?.hintPassPercent ?: 75 else offer?.passPercent ?: 60
            // The 1e-9 slack lets a ratio exactly at the threshold pass despite floating-point
            // error, such as 3 of 5 against 60. Zero questions never passes.
            val passed = questions > 0 && correct.toDouble() / questions >= passPercent / 100.0 - 1e-9
            val dailyReward = dailyRewardOverride ?: offer?.dailyReward ?: 1.0
            val earnedToday = offer?.rewardedToday ?: 0.0
            // Never negative, even if today's earnings already exceed the daily reward. For
            // example, available 0.5, daily 1.0 and earned 0.8 give 0.2.
            val reward = if (passed) maxOf(minOf(available, dailyReward - earnedToday), 0.0) else 0.0
            return QuizResult(
                correct = correct,
                answered = answered,
                questions = questions,
                percent = percent,
                passed = passed,
                reward = (reward * 10000).roundToLong() / 10000.0,
                rewardedToday = earnedToday + reward,
                dailyReward = dailyReward,
                playsLeft = maxOf((offer?.playsLeft ?: 1) - 1, 0),
                activity = null,
                hinted = hinted
            )
        }
    }
}
