package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * One quiz play: the play index, the chosen edition and language, whether it was translated,
 * the elapsed seconds, the questions as asked, the answers keyed by question id, and the
 * indices of any questions that were hinted.
 */
@Serializable
data class QuizPlay(
    val play: Int,
    val edition: String? = null,
    val language: String? = null,
    val translated: Boolean? = null,
    val seconds: Int,
    val questions: List<QuizQuestion>,
    val answers: Map<String, Int>? = null,
    val hinted: List<Int>? = null,
) {
    /** A negative play index marks the play as invalid. */
    val isInvalid: Boolean get() = play < 0
}
