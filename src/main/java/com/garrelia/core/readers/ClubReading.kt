/*
 * Serializable data classes describing a club reading: an optional book and own place, plus member
 * and chapter lists.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input that omits any of them.
 */
@Serializable
data class ClubReading(
    val book: ClubBook? = null,
    val me: Place? = null,
    val members: List<Member> = emptyList(),
    val chapters: List<Chapter> = emptyList(),
) {
    @Serializable
    data class Member(
        val person: ReadersPerson,
        val chapter: Int = 0,
        val share: Double = 0.0,
        val updatedAt: String? = null,
    )

    @Serializable
    data class Place(
        val share: Double = 0.0,
        val furthest: Double = 0.0,
        val chapter: Int = 0,
    )

    /**
     * Only index lacks a default, so each decoded chapter must include it.
     */
    @Serializable
    data class Chapter(
        val index: Int,
        val title: String = "",
        val start: Double = 0.0,
        val posts: Int = 0,
        val notes: Int = 0,
        val open: Boolean = false,
    )
}
