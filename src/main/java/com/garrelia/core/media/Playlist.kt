package com.garrelia.core.media

import java.util.UUID
import kotlinx.serialization.Serializable

/** A named list of tracks from the library, in play order. */
@Serializable
data class Playlist(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val items: List<PlaylistItem> = emptyList(),
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
) {
    /** The running time of the items whose length is known, in seconds; null when none is. */
    val totalDuration: Double?
        get() = items.mapNotNull { it.duration }.takeIf { it.isNotEmpty() }?.sum()
}
