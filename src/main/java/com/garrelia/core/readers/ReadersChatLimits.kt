/*
 * Serializable limits for a chat: one Sends per book, file and photo, plus an Adds block, decoded
 * together.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
data class ReadersChatLimits(
    val book: Sends,
    val `file`: Sends,
    val photo: Sends,
    val hasRoom: Boolean = true,
    val adds: Adds
) {
    @Serializable
    data class Adds(
        val limited: Boolean = false,
        val count: Int = 0,
        val `left`: Int = 0,
        val accountDays: Int = 0,
        val already: Boolean = false,
        val nextAt: String? = null,
        val openFrom: String? = null
    )

    /**
     * When decoding, largest, count, left and days are required; hours defaults to 24 and nextAt
     * to null.
     */
    @Serializable
    data class Sends(
        val largest: Long,
        val count: Int,
        val hours: Int = 24,
        val `left`: Int,
        val days: Int,
        val nextAt: String? = null
    )
}
