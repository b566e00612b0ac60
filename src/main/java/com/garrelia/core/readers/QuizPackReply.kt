package com.garrelia.core.readers

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Quiz pack reply; when [same] is set the reply carries no pack. */
@Serializable
internal data class QuizPackReply(
    val version: String,
    @SerialName("same") val same: Boolean = false,
    val edition: String? = null,
    val language: String? = null,
    @SerialName("offlineDays") val offlineDays: Int = 14,
    val questions: List<QuizQuestion>? = null,
    val homePercent: Double? = null,
    val nearPercent: Double? = null,
) {
    /** The [QuizPack], or null when [same] is set or a required field is missing. */
    fun toQuizPack(): QuizPack? {
        // Locals hold the nullable fields so the checks below leave non-null values to pass into
        // QuizPack.
        val ed = edition
        val lang = language
        val qs = questions
        // Set same gives null even when every field is present; a missing edition, language or
        // question list also gives null, never a partial pack.
        return if (same || ed == null || lang == null || qs == null) null
        else
            QuizPack(
                version = version,
                edition = ed,
                language = lang,
                offlineDays = offlineDays,
                questions = qs,
                homePercent = homePercent,
                nearPercent = nearPercent,
            )
    }
}
