/*
 * Holds one serializable quiz answer as an integer and a correctness flag.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
public data class QuizAnswer(
    val correct: Boolean,
    val answer: Int,
)
