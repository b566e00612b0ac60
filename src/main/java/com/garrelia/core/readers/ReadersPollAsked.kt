/*
 * Serializable record pairing a poll with its message; only the message is public.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
data class ReadersPollAsked(
    private val poll: ReadersPoll,
    val message: ReadersMessage,
)
