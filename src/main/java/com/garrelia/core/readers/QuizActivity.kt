/*
 * Serializable day count and level, both defaulting to zero.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
data class QuizActivity(val days: Double = 0.0, val level: Int = 0)
