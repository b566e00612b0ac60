package com.garrelia.core.readers

import kotlinx.serialization.Serializable
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.random.Random

@Serializable
public data class QuizPack(
    val version: String,
    val edition: String,
    val language: String,
    val offlineDays: Int = 14,
    val questions: List<QuizQuestion>,
    /// Percentage of a `home` selection filled from own/near questions;
    /// null means 95.
    val homePercent: Double? = null,
    /// Upper bound, in percent of the selection, on near questions in a
    /// `home` selection; null means none.
    val nearPercent: Double? = null,
) {

    /// Picks `count` questions. Editions other than `home` get a uniform
    /// shuffle. `home` takes the questions that are neither own nor near up
    /// to the share left by `homePercent`, then fills the rest from the
    /// own/near questions by weighted sampling, capping near questions by
    /// `nearPercent`.
    public fun selectQuestions(count: Int, random: Random = Random.Default): List<QuizQuestion> {
        if (edition != "home") return questions.shuffled(random).take(count)
        val homeFrac = (homePercent?.div(100.0)) ?: 0.95
        val world = questions.filter { it.own != true && it.near != true }.shuffled(random)
        // For example, count 20 with null homePercent gives homeQuota 19, so at most one world
        // question.
        val homeQuota = (count * homeFrac).roundToInt()
        // If there are too few world questions, own/near ones fill the shortfall below.
        val out = world.take(count - homeQuota).toMutableList()
        // Null nearPercent gives a zero quota, so no near question is taken.
        val nearQuota = (count * (nearPercent ?: 0.0) / 100.0).roundToInt()
        var nearTaken = 0
        val scholar = questions.filter { it.own == true || it.near == true }
            // Efraimidis–Spirakis weighted sampling with weight =
            // QuizQuestion.weight (null → equal).
            .map { q -> q to random.nextDouble().pow(1.0 / maxOf(q.weight ?: 1.0, 0.01)) }
            .sortedByDescending { (_, key) -> key }
            .map { (q, _) -> q }
        for (q in scholar) {
            if (out.size >= count) break
            if (q.near == true) {
                if (nearTaken >= nearQuota) continue
                nearTaken++
            }
            out.add(q)
        }
        // Shuffled so world questions don't lead; the list is shorter than count when both pools
        // run out.
        return out.shuffled(random)
    }

}
