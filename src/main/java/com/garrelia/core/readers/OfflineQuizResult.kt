/*
 * Serializable quiz result record in which only status is required and id and reward default to
 * null.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
data class OfflineQuizResult(val id: String? = null, val status: String, val reward: Double? = null)
