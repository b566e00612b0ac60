package com.garrelia.core.home

import kotlinx.serialization.Serializable

/**
 * A marker recording that a vocabulary item was removed from Home,
 * with the time of removal in [timestamp].
 */
@Serializable
data class VocabularyRemoval(
    val id: String,
    val word: String,
    val language: String? = null,
    val timestamp: Long,
)
