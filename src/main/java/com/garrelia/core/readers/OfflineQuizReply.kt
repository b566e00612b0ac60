package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * The results returned for submitted offline quiz plays, with the optional quiz activity.
 */
@Serializable
data class OfflineQuizReply(
    val results: List<OfflineQuizResult> = emptyList(),
    val activity: QuizActivity? = null,
)
