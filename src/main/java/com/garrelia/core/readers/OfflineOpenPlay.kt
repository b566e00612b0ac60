package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * An offline play held open until [endsAt].
 */
@Serializable
data class OfflineOpenPlay(
    /** The play held open. */
    val play: QuizPlay,
    /** When the hold ends. */
    val endsAt: Long,
)
