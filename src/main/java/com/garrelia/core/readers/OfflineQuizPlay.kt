package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * A quiz played while offline, kept with its questions, answers and reward.
 */
@Serializable
data class OfflineQuizPlay(
    val id: String,
    val day: String,
    val edition: String,
    val language: String,
    val size: Int,
    val questions: List<Int>,
    val answers: Map<String, Int>,
    val hinted: List<Int>,
    val reward: Double,
)
