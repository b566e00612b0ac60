/*
 * Holds one quiz question, its answer choices and optional extras, serializable through
 * kotlinx.serialization.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * Fields after choices default to null, so decoded input may omit them.
 */
@Serializable
data class QuizQuestion(
    val id: Int,
    val question: QuizText,
    val choices: List<QuizText>,
    val answer: Int? = null,
    val difficulty: String? = null,
    val hint: QuizText? = null,
    val own: Boolean? = null,
    val weight: Double? = null,
    val near: Boolean? = null,
)
